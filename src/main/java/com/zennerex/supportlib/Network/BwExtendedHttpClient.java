/*
 * Adds nothing to DefaultHttpClient: its only constructor passes the given HttpParams straight to
 * the superclass.
 */
package com.zennerex.supportlib.Network;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The client BwHttpConnection sends secured POSTs on, built from the same params as its plain
 * client.
 */
public class BwExtendedHttpClient extends DefaultHttpClient {

	public BwExtendedHttpClient(HttpParams params) {
		super(params);
	}
}
