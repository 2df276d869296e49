/*
 * Performs one HTTP request per run and reports its progress and outcome to an Android Handler as
 * Message objects whose what is DID_START, DID_ERROR or DID_SUCCEED. Callers pick a request kind
 * through get, post, put, delete, bitmap or the user-object variants. Each of these funnels into
 * create, which stores the parameters and pushes this object to BwConnectionManager; run then
 * builds the Apache request, executes it and hands the response to a process method chosen by
 * kind. All instances share a static HttpContext holding one cookie store, a static session cookie
 * string, and two synchronized lists of in-flight requests that the static clear methods abort.
 */
package com.zennerex.supportlib.Network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zennerex.supportlib.debug.BwLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class BwHttpConnection implements Runnable {

	/**
	 * Message.what codes; run sends DID_START before building the URI, then DID_SUCCEED or
	 * DID_ERROR from a process method or from its catch block.
	 */
	public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;

    /**
     * Request kinds switched on in run; the final check in run relies on PUT and DELETE being
     * numerically below BITMAP, so the values must keep that order.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int BITMAP = 4;
    private static final int GET_WITH_USEROBJ = 5;
    private static final int POST_WITH_USEROBJ = 6;

    /**
     * Evaluated once at class load from the external storage root plus a fixed folder name.
     */
    public static final String IMG_DIR = Environment.getExternalStorageDirectory() + File.separator + "offlineIHC";

    /**
     * Chooses which stored entity a POST kind sends: kMultipartType sends mPartEntity,
     * kUrlEncodedType sends mUrlEncodedEntity, and kNormal (the default) sends strEntity.
     */
    public enum PostType {    	
        kMultipartType, kUrlEncodedType, kNormal
    };

    private static final String LOCAL_TAG = "HttpConnection";

    private int method;
    private String url;
    private String data;
    private Handler handler;
    /**
     * For the two POST kinds, true routes the request through httpsClient; every other kind uses
     * httpClient whatever this flag says.
     */
    private boolean isCompressed = false;
    private boolean isSecured = false;
    
    //Used for POST
    private MultipartEntity mPartEntity = null;
    private UrlEncodedFormEntity mUrlEncodedEntity = null;
    private StringEntity strEntity = null;
    
    /**
     * Copied into the result payloads of the GET, POST, BITMAP and user-object kinds, so the
     * handler gets the caller's value back unchanged.
     */
    private String tStamp = "";
    private PostType mPostType = PostType.kNormal;

    /**
     * Read only by the two GET kinds: true delivers the body as a byte[] read with
     * EntityUtils.toByteArray, false as a String built line by line; the POST kinds always pass
     * false.
     */
    private boolean isFile = false;
    private Object userData = null;
    
    /**
     * Shared by all instances; SessionAdder sends it as the whole Cookie header whenever it is
     * non-null and non-empty, and resetSessionId sets it back to null.
     */
    private static String sSession_id = null;
    private static String sSessionCookieName = "JSESSIONID";
    /**
     * Created lazily by the first constructor and passed to every execute call, so all instances
     * share one cookie store; because run reads this static field when it executes, a reset
     * affects requests already created.
     */
    private static HttpContext mLocalContext = null;

    /**
     * Drops the stored session cookie and the shared context; the next constructor call builds a
     * fresh context with an empty cookie store, so cookies gathered before are no longer sent.
     */
    public static void resetSessionId(){
    	sSession_id = null;
    	mLocalContext = null;
    }
    
    /**
     * Returns null until an instance has been constructed and again after resetSessionId; the cast
     * holds because createLocalContext only ever assigns a BasicHttpContext.
     */
    public static BasicHttpContext getCommonLocalContext(){
    	return (BasicHttpContext)mLocalContext;
    }
    
    private HttpClient httpClient;    
    /**
     * Built in the constructor from httpClient's parameter object, after the timeouts are set on
     * it, so it gets the same 45-second limits.
     */
    private BwExtendedHttpClient httpsClient;
    
    /**
     * Sent as an "auth_token" header only when non-null and non-empty, and only by the GET, POST,
     * BITMAP and user-object kinds; PUT and DELETE do not add it.
     */
    private String authorization_token = null;
    
    /**
     * In-flight GET and POST requests of every kind: each is added before execute and removed
     * after it returns, so clearHTTPRequest can abort one while it is still running. If execute
     * throws, the request stays listed until a clear method empties the list.
     */
    static List<Object> netObj = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Holds only BITMAP requests, so clearImageHTTPRequest can abort image downloads apart from
     * the other requests.
     */
    static List<Object> netImageReqObj = Collections.synchronizedList(new ArrayList<Object>());
    
    /**
     * Request interceptor registered only on httpClient; before each request it sends, it sets the
     * Cookie header to the stored session string, replacing any Cookie header already on the
     * request.
     */
    private class SessionAdder implements HttpRequestInterceptor {

		public void process(HttpRequest request, HttpContext context) throws HttpException,
				IOException {
			if (sSession_id != null && sSession_id.length() > 0)
			{
				BwLogger.d(LOCAL_TAG, "Adding Stored Session");
				request.setHeader("Cookie", sSession_id);
			}
		}
    	
    }
    
    /**
     * Response interceptor registered only on httpClient; it reads the Set-Cookie headers of each
     * response it receives.
     */
    private class SessionKeeper implements HttpResponseInterceptor {
    	
		public void process(HttpResponse response, HttpContext context) throws HttpException,
				IOException {
			Header[] headers = response.getHeaders("Set-Cookie");
			if (headers != null){
				int length = headers.length;
			}
		}
    	
    }
    /**
     * Builds the shared context only when none exists; "http.cookie-store" is the context
     * attribute name HttpClient 4 reads for its cookie store, so cookies received by any instance
     * are replayed by all of them.
     */
    private void createLocalContext()
    {
    	if (mLocalContext == null)
    	{
    		// Cookie store shared by all connections
    		BasicCookieStore cookieStore = new BasicCookieStore();
    		mLocalContext = new BasicHttpContext();
    		// Bind custom content
    		mLocalContext.setAttribute("http.cookie-store", cookieStore);
    	}
    }
    /**
     * Each instance gets its own clients; the interceptors and both timeouts are set on httpClient
     * before httpsClient is built from the same parameter object, so the order of these steps
     * matters.
     */
    public BwHttpConnection(Handler _handler) {
		handler = _handler;  
		
        httpClient = new DefaultHttpClient();
		createLocalContext();
        
        ((DefaultHttpClient) httpClient).addResponseInterceptor(new SessionKeeper()); 
        ((DefaultHttpClient) httpClient).addRequestInterceptor(new SessionAdder());
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 45000);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 45000);
        
        httpsClient = new BwExtendedHttpClient(httpClient.getParams());
	}
	
	/**
	 * Stores every request parameter and only then pushes this object to BwConnectionManager, so
	 * all fields are in place before the manager sees it. mPostType and strEntity are not set
	 * here, which is why the post variants assign them before calling create.
	 */
	public void create(int _method, String _url, String data, boolean isComp,
            boolean isSecured, MultipartEntity _mPartentity,
            UrlEncodedFormEntity _mUrlEncodedEntity, String stamp,
            boolean _isFile, Object _userData, String auth_token) {
        method = _method;
        url = _url;
        this.data = data;
        isCompressed = isComp;
        this.isSecured = isSecured;
        this.mPartEntity = _mPartentity;
        this.mUrlEncodedEntity = _mUrlEncodedEntity;
        tStamp = stamp;
        isFile = _isFile;
        userData = _userData;
        authorization_token = auth_token;
        BwConnectionManager.getInstance().push(this);
    }

    /**
     * A plain GET carries no body, no entities and an empty tStamp; the response goes to
     * processPostEntity.
     */
    public void get(String _url, boolean isComp, boolean isSecured,
            boolean _isFile, Object _userData, String auth_token) {
        create(GET, _url, null, isComp, isSecured, null, null, "", _isFile, _userData, auth_token);
    }

    public void post(String _url, String _data, boolean isComp,
            boolean isSecured, MultipartEntity mPartentity,
            UrlEncodedFormEntity mUrlEntity, StringEntity sEntity,
            String stamp, PostType postType, Object _userData, String auth_token, String postParams) {
    	// Set before create because create pushes this object to the manager as its last step.
    	mPostType = postType;
        strEntity = sEntity;
        create(POST, _url, _data, isComp, isSecured, mPartentity, mUrlEntity, stamp, false, _userData, auth_token);
    }
    
    
    /**
     * Same request as get, but the result reaches the handler as Object[3] {tStamp, body or status
     * text, userData} on both success and error.
     */
    public void getWithUserObj(String _url, boolean isComp, boolean isSecured, boolean _isFile, Object _userData, String auth_token) {
        create(GET_WITH_USEROBJ, _url, null, isComp, isSecured, null,
                null, "", _isFile, _userData, auth_token);
    }

    /**
     * Same as post, but the response is handled by processHTTPPostResponseWithUserObj, which
     * returns userData in both success and error payloads.
     */
    public void postWithUserObj(String _url, String _data, boolean isComp,
            boolean isSecured, MultipartEntity mPartentity,
            UrlEncodedFormEntity mUrlEntity, StringEntity sEntity,
            String stamp, PostType postType, Object _userData, String auth_token) {
    	mPostType = postType;
        strEntity = sEntity;
        create(POST_WITH_USEROBJ, _url, _data, isComp, isSecured,
                mPartentity, mUrlEntity, stamp, false, _userData, auth_token);
    }
    
    /**
     * The data string becomes the request body in run through a StringEntity with that class's
     * default content type and charset.
     */
    public void put(String _url, String _data, boolean isComp, boolean isSecured, Object _userData, String auth_token) {
        create(PUT, _url, _data, isComp, isSecured, null, null, "", false, _userData, auth_token);
    }

    public void delete(String _url, boolean isComp, boolean isSecured,
            Object _userData, String auth_token) {
        create(DELETE, _url, null, isComp, isSecured, null, null, "", false, _userData, auth_token);
    }

    /**
     * The timestamp argument becomes tStamp, and the response body is decoded into a Bitmap in
     * run.
     */
    public void bitmap(String _url, boolean isComp, boolean isSecured,
            Object _userData, String auth_token, String timestamp) {
        create(BITMAP, _url, null, isComp, isSecured, null, null, timestamp, false, _userData, auth_token);
    }

    public static URI urlStringToURI(String urlString) {
        URL url;
        URI uri = null;
        try {
            url = new URL(urlString);
            uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                    url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        return uri;
    }

    @Override
    public void run() {
        // Sent before the URI is parsed, so the handler sees DID_START even for a request that
        // fails at once.
        if (handler != null)
            handler.sendMessage(Message.obtain(handler, DID_START));

        URI uri = urlStringToURI(url);

        try {
            HttpResponse response = null;
            switch (method) {
            case GET:
                BwLogger.i(LOCAL_TAG, "GET urlString: " + url + ", uri : " + uri + ", auth_token set : " + (authorization_token != null));
                HttpGet httpGet = new HttpGet(uri);
                // Listed before execute so that clearHTTPRequest can abort it while execute is
                // blocked on the network.
                netObj.add(httpGet);
                
                if (authorization_token != null && authorization_token.length() > 0) {
	                httpGet.addHeader("auth_token", authorization_token);
                }
                
                // GET always uses httpClient, even when isSecured is true.
                response = httpClient.execute(httpGet, mLocalContext);
                netObj.remove(httpGet);
                // The GET response goes to processPostEntity, which checks the status and sends a
                // String or a byte[] according to isFile.
                processPostEntity(response, isFile);
                break;
            case POST:
                HttpPost httpPost = new HttpPost(uri);
            	netObj.add(httpPost);
            	
                if (authorization_token != null && authorization_token.length() > 0) {
	                httpPost.addHeader("auth_token", authorization_token);
                }
                
                // A null entity here, for example kMultipartType with no multipart entity given,
                // sends the POST with no body.
                if (mPostType == PostType.kMultipartType) {
                	httpPost.setEntity(mPartEntity);
                } else if (mPostType == PostType.kUrlEncodedType) {
                	httpPost.setEntity(mUrlEncodedEntity);
                }
                else {
                    httpPost.setEntity(strEntity);
                }
                
                if (!isSecured) {
                	 BwLogger.i(LOCAL_TAG, "Post isSecured=" + isSecured);
                	 response = httpClient.execute(httpPost, mLocalContext);
                } else {
                	BwLogger.i(LOCAL_TAG, "Post " + " isSecured=" + isSecured);
                    response = httpsClient.execute(httpPost, mLocalContext);
                }
                netObj.remove(httpPost);
                // Reads the body as a String and sends Object[3] on success or String[2] on a
                // non-200 status.
                processHTTPPostResponse(response, isCompressed);
                break;
            case PUT:
                BwLogger.i(LOCAL_TAG, "PUT urlString: " + url + ", uri : " + uri);
                
                HttpPut httpPut = new HttpPut(uri);
                httpPut.setEntity(new StringEntity(data));                
                // PUT and DELETE are not added to netObj, so the clear methods cannot abort them;
                // their responses are handled after the switch.
                response = httpClient.execute(httpPut, mLocalContext);
                break;
            case DELETE:
                BwLogger.i(LOCAL_TAG, "DELETE urlString: " + url + ", uri : " + uri);
                HttpDelete httpDelete = new HttpDelete(uri);
                response = httpClient.execute(httpDelete, mLocalContext);
                break;
            case BITMAP:
                BwLogger.i(LOCAL_TAG, "BITMAP urlString: " + url + ", uri : " + uri + ", auth_token set : " + (authorization_token != null));
                HttpGet imageGet = new HttpGet(uri);
                // Kept in the image list so clearImageHTTPRequest can cancel it apart from the
                // other requests.
                netImageReqObj.add(imageGet);

                if (authorization_token != null && authorization_token.length() > 0) {
	                imageGet.addHeader("auth_token", authorization_token);
                }

                response = httpClient.execute(imageGet, mLocalContext);
                netImageReqObj.remove(imageGet);
                // Compares the status line text, e.g. "HTTP/1.1 200 OK"; any other line, such as
                // "HTTP/1.1 204 No Content" or a 200 with a different reason phrase, is sent as
                // DID_ERROR carrying that text.
                if (!response.getStatusLine().toString().contains("200 OK")) {
                	handler.sendMessage(Message.obtain(handler, DID_ERROR, new BwNetworkRetVal(tStamp, userData, response.getStatusLine().toString())));
                } else {
                	byte[] imageBytes = EntityUtils.toByteArray(response.getEntity());
                	// BitmapFactory returns null for bytes it cannot decode, and that null is
                	// still sent with DID_SUCCEED.
                	Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                	handler.sendMessage(Message.obtain(handler, DID_SUCCEED, new BwNetworkRetVal(tStamp, userData, bitmap)));
                }
                break;
            case GET_WITH_USEROBJ:
                BwLogger.i(LOCAL_TAG, "GET_WITH_USEROBJ urlString: " + url + ", uri : " + uri + ", auth_token set : " + (authorization_token != null));
                HttpGet getReq = new HttpGet(uri);
	                netObj.add(getReq);
                
                if (authorization_token != null && authorization_token.length() > 0) {
	                getReq.addHeader("auth_token", authorization_token);
                }

                response = httpClient.execute(getReq, mLocalContext);
                netObj.remove(getReq);
                // Unlike the plain GET, this wraps both success and error results in Object[3]
                // with userData.
                processPostWithUserObjEntity(response, isFile);
                break;
            case POST_WITH_USEROBJ:
                BwLogger.i(LOCAL_TAG, "POST urlString: " + url + ", uri : " + uri + ", auth_token set : " + (authorization_token != null));
                
                HttpPost postReq = new HttpPost(uri);
                netObj.add(postReq);
                
                if (authorization_token != null && authorization_token.length() > 0) {
	                postReq.addHeader("auth_token", authorization_token);
	        	}

                // Entity selection matches the POST case: multipart, URL-encoded, or strEntity for
                // kNormal.
                if (mPostType == PostType.kMultipartType) {
                	postReq.setEntity(mPartEntity);
                } 
                else if (mPostType == PostType.kUrlEncodedType) {
                	postReq.setEntity(mUrlEncodedEntity);
                }
                else {
                    postReq.setEntity(strEntity);
                }
                
                if (!isSecured) {
                	 BwLogger.i(LOCAL_TAG, "Post isSecured=" + isSecured);
                	 response = httpClient.execute(postReq, mLocalContext);
                }
                else {
                	BwLogger.i(LOCAL_TAG, "Post " + " isSecured=" + isSecured);
                    response = httpsClient.execute(postReq, mLocalContext);
                } 
                netObj.remove(postReq);
                // Sends Object[3] {tStamp, body or status text, userData} for both outcomes.
                processHTTPPostResponseWithUserObj(response, isCompressed);
                break;
            }

            // Only PUT and DELETE responses are handled here
            if ((method < BITMAP) && (method != POST) && (method != GET)
                    && (method != POST_WITH_USEROBJ)
                    && (method != GET_WITH_USEROBJ)) {
                // processEntity sends the body as a String with DID_SUCCEED whatever the status
                // code, since PUT and DELETE have no status check.
                processEntity(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // BITMAP errors carry a BwNetworkRetVal, like BITMAP successes; all other kinds get
            // Object[3] {tStamp, fixed text, userData}. DID_ERROR receivers must also accept the
            // String[2] sent by the plain status checks.
            if (method == BITMAP) {
            	if(handler != null)
            		handler.sendMessage(Message.obtain(handler, DID_ERROR, new BwNetworkRetVal(tStamp, this.userData, "Exception on REST API ERROR")));
            } else {
        		Object[] retval = new Object[3];
            	retval[0] = tStamp;
            	retval[1] = "Exception on REST API ERROR";
            	retval[2] = this.userData;
        	
            	BwLogger.e(LOCAL_TAG, "HTTP API RAISED EXCEPTION e:" + e);
            	if (handler != null)
            		handler.sendMessage(Message.obtain(handler, DID_ERROR, retval));                 	
            }
        }
        // Runs after both the success and the error path; it shuts down both connection managers
        // and then reports completion to BwConnectionManager.
        httpClient.getConnectionManager().shutdown();
        httpsClient.getConnectionManager().shutdown();
        BwConnectionManager.getInstance().didComplete(this);
    }

    /**
     * Concatenates the lines without their terminators, because readLine strips them, so a body
     * "a\nb" arrives as "ab"; the bytes are decoded with the platform default charset.
     */
    private void processEntity(HttpEntity entity)
            throws IllegalStateException, IOException {
    	BwLogger.d(LOCAL_TAG, "Entered process entity ");
        BufferedReader br = new BufferedReader(new InputStreamReader(
                entity.getContent()));
        String line = "";
        String responseText = "";

        while ((line = br.readLine()) != null) {
            responseText += line;
        }
        BwLogger.d(LOCAL_TAG, "post result: length=" + responseText.length());
        Message message = Message.obtain(handler, DID_SUCCEED,
                responseText);
        handler.sendMessage(message);
    }

    /**
     * Builds respStr from the status line plus every header, one per line, and looks for "200 OK"
     * in it. A non-match sends String[2] {tStamp, respStr} as DID_ERROR and stops; a match sends
     * the body alone, as a String or byte[], with no tStamp.
     */
    private void processPostEntity(HttpResponse response, boolean isFile)
            throws IllegalStateException, IOException {
        HttpEntity entity = response.getEntity();
        String respStr = "";
        if (response != null) {
            respStr += response.getStatusLine() + "\n";
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++)
                respStr += headers[i] + "\n";
            if (respStr.contains("200 OK") == false)
            {
            	String[] retvalerr = new String[2];
            	retvalerr[0] = tStamp;
            	retvalerr[1] = respStr;
            	BwLogger.d(LOCAL_TAG, "processPostEntity: ERROR Response:" + respStr);
            	Message message = Message.obtain(handler, DID_ERROR,
                        retvalerr);
                handler.sendMessage(message);
                return;
            }
            else if (respStr.contains("200 OK") == true){
            	BwLogger.d(LOCAL_TAG, "processPostEntity: Response has 200 OK Response:" + respStr);
            }
            BwLogger.d(LOCAL_TAG, "HttpConnection processPostEntity isFile:" + isFile);
            // The text path joins lines without terminators; the file path keeps the exact bytes,
            // which suits binary content.
            if (isFile == false) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        entity.getContent()));
                String line = "";
                String responseText = "";

                while ((line = br.readLine()) != null) {
                    responseText += line;
                }
                BwLogger.d(LOCAL_TAG, "post result length=" + responseText.length());
                Message message = Message.obtain(handler, DID_SUCCEED,
                        responseText);
                handler.sendMessage(message);
            } else {
            	byte[] byteArr = EntityUtils.toByteArray(entity);

                BwLogger.d(LOCAL_TAG, "HttpConnection processPostEntity post result: length=" + byteArr.length);

                Message message = Message.obtain(handler, DID_SUCCEED,
                        byteArr);
                handler.sendMessage(message);
            }
            
        }        
    }

    /**
     * Same checks as processPostEntity, but both outcomes use Object[3] {tStamp, payload,
     * userData}: the payload is respStr on error and the String or byte[] body on success.
     */
    private void processPostWithUserObjEntity(HttpResponse response,
            boolean isFile) throws IllegalStateException, IOException {
        HttpEntity entity = response.getEntity();
        String respStr = "";
        if (response != null) {
            respStr += response.getStatusLine() + "\n";
            Header[] headers = response.getAllHeaders();
            for (int i = 0; i < headers.length; i++)
                respStr += headers[i] + "\n";
            
            Object[] responseMessage = new Object[3];
            responseMessage[0] = tStamp;
            responseMessage[1] = "";
            responseMessage[2] = userData;
            
            if (respStr.contains("200 OK") == false)
            {
            	responseMessage[1] = respStr;
            	BwLogger.d(LOCAL_TAG, "processPostEntity: ERROR Response:" + respStr);
            	Message message = Message.obtain(handler, DID_ERROR,
                        responseMessage);
                handler.sendMessage(message);
                return;
            }
            else if (respStr.contains("200 OK") == true){
            	BwLogger.d(LOCAL_TAG, "processPostEntity: Response has 200 OK Response:" + respStr);
            }
            
            BwLogger.d(LOCAL_TAG, "HttpConnection processPostEntity isFile:" + isFile);
            if (isFile == false) {
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        entity.getContent()));
                String line = "";
                String responseText = "";

                while ((line = br.readLine()) != null) {
                    responseText += line;
                }
                BwLogger.d(LOCAL_TAG, "post result length=" + responseText.length());
                responseMessage[1] = responseText;
                
                Message message = Message.obtain(handler, DID_SUCCEED,
                		responseMessage);
                handler.sendMessage(message);
            } else {
            	byte[] byteArr = EntityUtils.toByteArray(entity);
                BwLogger.d(LOCAL_TAG, "HttpConnection processPostEntity post result: length=" + byteArr.length);
                
                responseMessage[1] = byteArr;
                
                Message message = Message.obtain(handler, DID_SUCCEED,
                 		responseMessage);
                 handler.sendMessage(message);
            }
        }
    }

    /**
     * Reads the body before checking the status, so the entity is consumed on both outcomes.
     * Success sends Object[3] {tStamp, body, userData}; a non-200 status sends String[2] {tStamp,
     * status line and headers}. A null response leaves respStr empty and ends in the error path.
     */
    private void processHTTPPostResponse(HttpResponse resp, boolean isCompressed) throws IOException {
    	Object[] retval = new Object[3];
    	retval[0] = "";
    	retval[1] = "";
    	retval[2] = userData;
    	
        String respStr = "";
        if (resp != null) {
            respStr += resp.getStatusLine() + "\n";
            Header[] headers = resp.getAllHeaders();
            for (int i = 0; i < headers.length; i++)
                respStr += headers[i] + "\n";
            
            BwLogger.i(LOCAL_TAG, "response: " + resp.toString());
            
            try {
                // A failed read goes on to run(), which reports it as DID_ERROR.
                retval[0] = tStamp;
            	retval[1] = EntityUtils.toString(resp.getEntity());
            } catch (ParseException e) {
                // A ParseException is only logged, leaving retval[1] as "" while the status check
                // still runs.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            BwLogger.i(LOCAL_TAG, "respStr: " + respStr);
        } else {
        	BwLogger.e(LOCAL_TAG, "Response is null");
        }

        if (respStr.contains("200 OK") == false)
        {
        	String[] retvalerr = new String[2];
        	retvalerr[0] = tStamp;
        	retvalerr[1] = respStr;
        	BwLogger.d(LOCAL_TAG, "processHTTPPostResponse: ERROR Response:" + respStr);
        	Message message = Message.obtain(handler, DID_ERROR,
                    retvalerr);
            handler.sendMessage(message);
            return;
        }
        else if (respStr.contains("200 OK") == true){
        	BwLogger.d(LOCAL_TAG, "processHTTPPostResponse: Response has 200 OK");
        }

        BwLogger.d(LOCAL_TAG, "PostResp: Sending result: " + retval[1]);
    	Message message = Message.obtain(handler, DID_SUCCEED,
            retval);
    	
        handler.sendMessage(message);

    }

    /**
     * Like processHTTPPostResponse, but both outcomes send the same Object[3]; on error the body
     * in retval[1] is replaced by the status line and headers.
     */
    private void processHTTPPostResponseWithUserObj(HttpResponse resp,
            boolean isCompressed) throws IOException {
    	Object[] retval = new Object[3];
    	retval[0] = tStamp;
    	retval[1] = "";
    	retval[2] = userData;
    	
        String respStr = "";
        if (resp != null) {
            respStr += resp.getStatusLine() + "\n";
            Header[] headers = resp.getAllHeaders();
            for (int i = 0; i < headers.length; i++)
                respStr += headers[i] + "\n";
            
            BwLogger.i(LOCAL_TAG, "response: " + resp.toString());
            
            try {
            	retval[1] = EntityUtils.toString(resp.getEntity());
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            BwLogger.i(LOCAL_TAG, "respStr: " + respStr);
        } else {
        	BwLogger.e(LOCAL_TAG, "Response is null");
        }

        if (respStr.contains("200 OK") == false)
        {
        	retval[1] = respStr;
        	BwLogger.d(LOCAL_TAG, "processHTTPPostResponse: ERROR Response:" + respStr);
        	Message message = Message.obtain(handler, DID_ERROR,
                    retval);
            handler.sendMessage(message);
            return;
        }
        else if (respStr.contains("200 OK") == true){
        	BwLogger.d(LOCAL_TAG, "processHTTPPostResponse: Response has 200 OK");
        }

        BwLogger.d(LOCAL_TAG, "PostResp: Sending result: " + retval[1]);
    	Message message = Message.obtain(handler, DID_SUCCEED,
            retval);
    	
        handler.sendMessage(message);
        
    }


	/**
	 * Clears the manager's queues first, then aborts each listed request not yet aborted. Aborting
	 * makes the blocked execute in run throw, so that request ends in run's catch block. The casts
	 * hold because netObj only ever receives HttpGet and HttpPost objects.
	 */
	public static void clearHTTPRequest() {
		BwLogger.d(LOCAL_TAG, "Clearing HTTP Requests");
		try {
			BwConnectionManager.getInstance().clearAllQueues();
			for (int i = 0; i < netObj.size(); i++) {
				if (netObj.get(i) instanceof HttpGet) {
					if (!((HttpGet) netObj.get(i)).isAborted())
						((HttpGet) netObj.get(i)).abort();
				} else {
					if (!((HttpPost) netObj.get(i)).isAborted())
						((HttpPost) netObj.get(i)).abort();
				}
			}
			netObj.clear();
		} catch (Exception ex) {
			BwLogger.e(LOCAL_TAG, "Clearing HTTP Requests Exception:"
					+ ex.getMessage());
		}
	}

	/**
	 * Calls the same clearAllQueues as clearHTTPRequest; netImageReqObj only ever holds HttpGet
	 * objects, so the HttpPost branch is not reached by this class's own requests.
	 */
	public static void clearImageHTTPRequest() {
		BwLogger.d(LOCAL_TAG, "Clearing Image HTTP Requests");
		try {
			BwConnectionManager.getInstance().clearAllQueues();
			for (int i = 0; i < netImageReqObj.size(); i++) {
				if (netImageReqObj.get(i) instanceof HttpGet) {
					if (!((HttpGet) netImageReqObj.get(i)).isAborted())
						((HttpGet) netImageReqObj.get(i)).abort();
				} else {
					if (!((HttpPost) netImageReqObj.get(i)).isAborted())
						((HttpPost) netImageReqObj.get(i)).abort();
				}
			}
			netImageReqObj.clear();
		} catch (Exception ex) {
			BwLogger.e(LOCAL_TAG, "Clearing HTTP Requests Exception:"
					+ ex.getMessage());
		}
	}

}
