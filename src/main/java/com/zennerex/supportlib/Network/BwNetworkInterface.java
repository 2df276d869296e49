/*
 * Provides one shared entry point for HTTP requests and gzip helpers. Each request method logs its
 * arguments and creates a new BwHttpConnection bound to the caller's Handler. It then forwards its
 * arguments with a fixed boolean. Only sendSecurePost sets that boolean to true; the other request
 * methods pass false in the same position. compress and decompress are static, need no instance,
 * and convert between text and gzip bytes using the platform default charset on both sides.
 */
package com.zennerex.supportlib.Network;

import android.os.Handler;

import com.zennerex.supportlib.debug.BwLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;

public class BwNetworkInterface {

	private static final String LOCAL_TAG = "NetworkInterface";
		
	private static BwNetworkInterface nwkIntf = null;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards. The
	 * constructor also stores itself in nwkIntf, so both assignments set the same object.
	 */
	public static BwNetworkInterface getInstance(){
		if(nwkIntf == null)
			nwkIntf = new BwNetworkInterface();
		return nwkIntf;
	}
	
	private BwNetworkInterface(){
		nwkIntf = this;
	}
	
	/**
	 * Calls a static BwHttpConnection method rather than acting on any connection object created
	 * by the methods below.
	 */
	public void ClearDownloads() {
	    BwHttpConnection.clearHTTPRequest();
	}

	public void sendGet(String url, boolean isCompressed,
			Handler responseHandler, boolean isFile, Object UserObject, String authToken) {
		BwLogger.d(LOCAL_TAG, "isCompressed: " + isCompressed);
		// A new connection is made per call and this method returns nothing, so any result can
		// only reach the caller through the supplied Handler.
		new BwHttpConnection(responseHandler).get(url, isCompressed, false,
				isFile, UserObject, authToken);
	}

	public void sendGetWithUserObj(String url, boolean isCompressed,
			Handler responseHandler, boolean isFile, Object UserObject, String authToken) {
		BwLogger.d(LOCAL_TAG, "isCompressed: " + isCompressed);
		new BwHttpConnection(responseHandler).getWithUserObj(url, isCompressed,
				false, isFile, UserObject, authToken);
	}

	public void sendPost(String url, String content, boolean isCompressed,
			Handler responseHandler, MultipartEntity content_multiPart,
			UrlEncodedFormEntity content_params, StringEntity jsonEntity,
			String timeStamp, BwHttpConnection.PostType posttype, Object UserObject, String authToken, String content_string) {
		BwLogger.d(LOCAL_TAG, "isCompressed: " + isCompressed);
		new BwHttpConnection(responseHandler).post(url, content, isCompressed,
				false, content_multiPart, content_params, jsonEntity,
				timeStamp, posttype, UserObject, authToken, content_string);
	}

	public void sendPostWithUserObj(String url, String content,
			boolean isCompressed, Handler responseHandler,
			MultipartEntity content_multiPart,
			UrlEncodedFormEntity content_params, StringEntity jsonEntity,
			String timeStamp, BwHttpConnection.PostType posttype, Object UserObject, String authToken) {
		BwLogger.d(LOCAL_TAG, "isCompressed: " + isCompressed);
		new BwHttpConnection(responseHandler).postWithUserObj(url, content,
				isCompressed, false, content_multiPart, content_params,
				jsonEntity, timeStamp, posttype, UserObject, authToken);
	}

	public void sendSecurePost(String url, String content, boolean isCompressed,
			Handler responseHandler, MultipartEntity content_multiPart,
			UrlEncodedFormEntity content_params, BwHttpConnection.PostType posttype, Object UserObject, String authToken) {
		BwLogger.i(LOCAL_TAG, "Sending Secure Post");
		// Makes the same post call as sendPost, but with the flag set to true, a null JSON entity,
		// an empty timestamp and a null content string.
		new BwHttpConnection(responseHandler).post(url, content, isCompressed, true,
				content_multiPart, content_params, null, "", posttype, UserObject, authToken, null);
	}

	public void getBitmap(String url, boolean isCompressed, Handler responseHandler,
			Object UserObject, String authToken, String timeStamp) {
		BwLogger.d(LOCAL_TAG, "url:" + url + " isCompressed: " + isCompressed);
		new BwHttpConnection(responseHandler).bitmap(url, isCompressed, false,
				UserObject, authToken, timeStamp);
	}

	public static byte[] compress(String string) throws IOException {
		// The buffer is only presized to the character count and grows as needed. A null string
		// throws NullPointerException here.
		ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
		GZIPOutputStream gos = new GZIPOutputStream(os);
		gos.write(string.getBytes());
		// Closing the gzip stream flushes the remaining deflated data and the trailer, so os must
		// be read only after this call. An empty string still yields a complete gzip stream.
		gos.close();
		byte[] compressed = os.toByteArray();
		os.close();
		return compressed;
	}

	/**
	 * Input must be a complete gzip stream; the GZIPInputStream constructor reads the header and
	 * throws IOException if it is missing. Output is read 32 bytes at a time and decoded once, at
	 * the end, in the platform default charset.
	 */
	public static String decompress(byte[] compressed) throws IOException {
		final int BUFFER_SIZE = 32;
		System.out.println("Decompressing compressed Data");
		ByteArrayInputStream is = new ByteArrayInputStream(compressed);
		// The second argument also sets the inflater's input buffer to 32 bytes.
		GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
		ByteArrayOutputStream string = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER_SIZE];
		int bytesRead;
		while ((bytesRead = gis.read(data)) != -1) {
			string.write(data, 0, bytesRead);
		}
		gis.close();
		is.close();
		return new String(string.toByteArray());
	}

}
