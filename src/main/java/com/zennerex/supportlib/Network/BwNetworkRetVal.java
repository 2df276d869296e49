/*
 * Holds a timestamp string, a caller-supplied object and a returned object together. All three can
 * be read and replaced through accessors. toString prints each field in quotes and substitutes
 * placeholders for null objects.
 */
package com.zennerex.supportlib.Network;

public class BwNetworkRetVal {
	String TS;
	Object UserObject;
	Object ReturnObject;
	
	
	public String getTS() {
		return TS;
	}
	public void setTS(String tS) {
		TS = tS;
	}
	public Object getUserObject() {
		return UserObject;
	}
	public void setUserObject(Object userObject) {
		UserObject = userObject;
	}
	public Object getReturnObject() {
		return ReturnObject;
	}
	public void setReturnObject(Object returnObject) {
		ReturnObject = returnObject;
	}
	public BwNetworkRetVal(String tS, Object userObject, Object returnObject) {
		super();
		TS = tS;
		UserObject = userObject;
		ReturnObject = returnObject;
	}
	
	@Override
	public String toString() {
		// A null TS prints as the text null, whereas the two null objects print as NullUserObject
		// and NullReturnObject.
		return "NetworkResponse: TS:\"" + TS + "\"" + " UserObject:\"" + 
			((UserObject != null) ? UserObject.toString() : "NullUserObject") + "\"" +
					" ReturnObject:\"" +
					((ReturnObject != null) ? ReturnObject.toString() : "NullReturnObject") + "\"" ; 
	}
}
