/*
 * Holds the two values passed to the constructor and never changes them; both getters return them
 * as given, null included.
 */
package com.zennerex.supportlib;

/**
 * What the calling app tells BwLogger about itself: the Activity to restart after a crash and the
 * user name that heads the stored crash record.
 */
public class MetaData {
	private Class<?> classType;
	private String username;

	public MetaData(Class<?> classType, String username) {
		this.classType = classType;
		this.username = username;
	}

	public Class<?> getClassType() {
		return classType;
	}

	public String getUsername() {
		return username;
	}
}
