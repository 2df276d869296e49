/*
 * Tests BwNetworkInterface and BwHttpConnection against an in-process HttpServer on a free port,
 * whose handler records each request and picks its answer by path prefix. Each request's results
 * reach a Results handler bound to the main looper, which the test idles by hand under Robolectric
 * until enough messages arrive. Static latches let a test hold a request inside the server, and
 * two counters measure how many /slow requests overlap. All tests share the server, the received
 * map and the singleton interface, so each test uses its own paths.
 */
package com.zennerex.supportlib.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BwNetworkInterfaceTest {

	/** What the server got, by path: method, Cookie and auth_token headers, body. */
	static Map<String, String[]> received = new ConcurrentHashMap<String, String[]>();
	/**
	 * Each test that sends a /hold request first sets a fresh latch. The server counts it down
	 * once the request has arrived, so the test aborts a running connection rather than a queued
	 * one.
	 */
	static CountDownLatch holdArrived;
	/**
	 * Only stopServer counts this down, so every /hold handler blocks until the class ends or its
	 * 20-second wait runs out; tests end held requests from the client side.
	 */
	static CountDownLatch holdRelease = new CountDownLatch(1);
	static AtomicInteger running = new AtomicInteger();
	/**
	 * Peak value of running, raised by each /slow handler as it starts; no other path touches
	 * either counter.
	 */
	static AtomicInteger mostRunning = new AtomicInteger();
	static HttpServer server;
	static String base;

	@BeforeClass
	public static void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With no executor, handlers run one at a time on the server's own thread, so one held or
		// slow request would stall all the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", BwNetworkInterfaceTest::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		// Letting held handlers return before the stop keeps their pool threads from waiting out
		// the full 20 seconds.
		holdRelease.countDown();
		server.stop(0);
	}

	static void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// Recording happens before the path is looked at, so 404 and held requests are recorded
		// too; a later request to the same path overwrites the entry.
		byte[] body = readAll(ex.getRequestBody());
		received.put(path, new String[] { ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Cookie"),
				ex.getRequestHeaders().getFirst("auth_token"), new String(body, "UTF-8") });
		int status = 200;
		byte[] out = ("answer " + path).getBytes("UTF-8");
		// The prefix tests run in this order, so /missing-user and /missing-post fall under
		// /missing, and /hold-image falls under /hold. Other paths, such as /text, get status 200
		// and a body of "answer " followed by the path.
		if (path.startsWith("/missing")) {
			status = 404;
		} else if (path.startsWith("/hold")) {
			holdArrived.countDown();
			try {
				holdRelease.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		} else if (path.startsWith("/cookie")) {
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc123; Path=/");
		} else if (path.startsWith("/bytes")) {
			// A zero byte, 0xff and CR LF would not survive a text decode or line handling, so
			// these bytes show that byte-array mode returns the body raw.
			out = new byte[] { 0, (byte) 0xff, 10, 13 };
		} else if (path.startsWith("/image")) {
			// A 3 by 2 image, all pure red, which the bitmap test checks by its size and by its
			// last pixel at (2, 1).
			BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 3; x++)
				for (int y = 0; y < 2; y++)
					image.setRGB(x, y, 0xff0000);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			out = png.toByteArray();
		} else if (path.startsWith("/slow")) {
			// Raises mostRunning to the number of /slow handlers running now, for example 5 when
			// four others are still sleeping. The 300 ms sleep makes the requests overlap.
			mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			running.decrementAndGet();
		}
		// A client that aborted has closed the connection, so the write may fail; that failure is
		// ignored and the exchange is still closed.
		try {
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
		} catch (IOException aborted) {
		}
		ex.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1)
			bytes.write(buf, 0, n);
		return bytes.toByteArray();
	}

	/** Answers one request with a 200 whose chunked body breaks off inside its first chunk. */
	static String cutOffServer() throws IOException {
		// Backlog 1 on loopback; the try block below closes the listener after one accept, so this
		// server answers a single request.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			try (ServerSocket closing = listener; Socket socket = listener.accept()) {
				// The chunk header announces 0x10, sixteen bytes, but only three follow before the
				// output is shut, so the client meets end of stream in the middle of the chunk.
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nabc".getBytes("US-ASCII"));
				socket.shutdownOutput();
				// Reading the request until the client closes, for at most ten seconds, keeps the
				// socket open while the client reads the cut-off answer.
				socket.setSoTimeout(10000);
				readAll(socket.getInputStream());
			} catch (IOException e) {
			}
		});
		// Daemon, so a client that never closes cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + listener.getLocalPort() + "/cut";
	}

	/** A handler on the main looper that keeps a copy of every message it gets. */
	static class Results extends Handler {
		List<Message> messages = new ArrayList<Message>();

		Results() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The Looper recycles a message once handleMessage returns, so a copy is kept instead
			// of msg itself.
			messages.add(Message.obtain(msg));
		}

		/** Idles the main looper until count results other than DID_START have come. */
		List<Message> await(int count) throws InterruptedException {
			// Each pass idles the main looper to deliver pending results, then recounts from
			// scratch. After 20 seconds the assertions below fail. Exactly count end messages must
			// arrive, and the first message of all must be DID_START.
			long end = System.currentTimeMillis() + 20000;
			List<Message> ends = new ArrayList<Message>();
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				ends.clear();
				for (Message m : messages)
					if (m.what != BwHttpConnection.DID_START)
						ends.add(m);
				if (ends.size() >= count)
					break;
				Thread.sleep(10);
			}
			assertEquals(count, ends.size());
			assertEquals(BwHttpConnection.DID_START, messages.get(0).what);
			return ends;
		}

		Message awaitOne() throws InterruptedException {
			return await(1).get(0);
		}
	}

	static BwNetworkInterface net = BwNetworkInterface.getInstance();

	@Test
	public void sendGetAnswersTextBytesAndErrors() throws Exception {
		Results text = new Results();
		// With the fourth argument false the result is a String; the bytes request below passes
		// true and gets the raw byte[].
		net.sendGet(base + "/text", false, text, false, null, "token1");
		Message m = text.awaitOne();
		assertEquals(BwHttpConnection.DID_SUCCEED, m.what);
		assertEquals("answer /text", m.obj);
		assertEquals("token1", received.get("/text")[2]);

		Results bytes = new Results();
		net.sendGet(base + "/bytes", false, bytes, true, null, "");
		m = bytes.awaitOne();
		assertArrayEquals(new byte[] { 0, (byte) 0xff, 10, 13 }, (byte[]) m.obj);
		// An empty token sends no auth_token header at all.
		assertNull(received.get("/bytes")[2]);

		Results missing = new Results();
		net.sendGet(base + "/missing", false, missing, false, null, null);
		m = missing.awaitOne();
		assertEquals(BwHttpConnection.DID_ERROR, m.what);
		String[] err = (String[]) m.obj;
		// For a GET the first element, where POSTs put their ts, is empty; the second element
		// starts with the status line.
		assertEquals("", err[0]);
		assertTrue(err[1], err[1].startsWith("HTTP/1.1 404 Not Found"));
	}

	@Test
	public void sendGetWithUserObjCarriesTheUserObject() throws Exception {
		Object user = new Object();
		Results ok = new Results();
		// With a user object the result is an Object[] of ts, body and that object, on success and
		// on error alike.
		net.sendGetWithUserObj(base + "/user", false, ok, false, user, null);
		Message m = ok.awaitOne();
		assertEquals(BwHttpConnection.DID_SUCCEED, m.what);
		assertArrayEquals(new Object[] { "", "answer /user", user }, (Object[]) m.obj);

		Results missing = new Results();
		net.sendGetWithUserObj(base + "/missing-user", false, missing, false, user, null);
		m = missing.awaitOne();
		assertEquals(BwHttpConnection.DID_ERROR, m.what);
		Object[] err = (Object[]) m.obj;
		assertTrue(((String) err[1]).startsWith("HTTP/1.1 404"));
		assertEquals(user, err[2]);
	}

	static MultipartEntity multipart() throws Exception {
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("field", new StringBody("multipart-value"));
		return entity;
	}

	static UrlEncodedFormEntity urlEncoded() throws Exception {
		List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("key", "url value"));
		return new UrlEncodedFormEntity(pairs);
	}

	@Test
	public void sendPostSendsEachPostType() throws Exception {
		Object user = "user";
		Results multi = new Results();
		// PostType picks which of the three entities is sent; the other two are passed but
		// ignored. The ts argument comes back first in the result.
		net.sendPost(base + "/multi", null, false, multi, multipart(), urlEncoded(), new StringEntity("json"), "ts1",
				BwHttpConnection.PostType.kMultipartType, user, "tok", null);
		assertArrayEquals(new Object[] { "ts1", "answer /multi", user }, (Object[]) multi.awaitOne().obj);
		assertTrue(received.get("/multi")[3].contains("name=\"field\""));
		assertTrue(received.get("/multi")[3].contains("multipart-value"));
		assertEquals("tok", received.get("/multi")[2]);

		Results form = new Results();
		net.sendPost(base + "/form", null, false, form, multipart(), urlEncoded(), new StringEntity("json"), "ts2",
				BwHttpConnection.PostType.kUrlEncodedType, user, null, null);
		assertArrayEquals(new Object[] { "ts2", "answer /form", user }, (Object[]) form.awaitOne().obj);
		assertEquals("key=url+value", received.get("/form")[3]);

		Results plain = new Results();
		net.sendPost(base + "/plain", null, false, plain, multipart(), urlEncoded(), new StringEntity("{\"a\":1}"), "ts3",
				BwHttpConnection.PostType.kNormal, user, null, null);
		assertEquals(BwHttpConnection.DID_SUCCEED, plain.awaitOne().what);
		assertEquals("POST", received.get("/plain")[0]);
		assertEquals("{\"a\":1}", received.get("/plain")[3]);

		Results missing = new Results();
		// Entities that the chosen PostType does not use may be null.
		net.sendPost(base + "/missing-post", null, false, missing, null, null, new StringEntity("x"), "ts4",
				BwHttpConnection.PostType.kNormal, user, null, null);
		Message m = missing.awaitOne();
		assertEquals(BwHttpConnection.DID_ERROR, m.what);
		// sendPost reports its error as a String[] of ts and status line, without the user object,
		// unlike sendPostWithUserObj below.
		String[] err = (String[]) m.obj;
		assertEquals("ts4", err[0]);
		assertTrue(err[1].startsWith("HTTP/1.1 404"));

		Results cut = new Results();
		// A body cut short counts as a failure, not as a success with partial text.
		net.sendPost(cutOffServer(), null, false, cut, null, null, new StringEntity("x"), "ts10",
				BwHttpConnection.PostType.kNormal, user, null, null);
		assertEquals(BwHttpConnection.DID_ERROR, cut.awaitOne().what);
	}

	@Test
	public void sendPostWithUserObjReturnsTheUserObjectOnBothOutcomes() throws Exception {
		Object user = new Object();
		Results ok = new Results();
		net.sendPostWithUserObj(base + "/multi-user", null, false, ok, multipart(), null, null, "ts5",
				BwHttpConnection.PostType.kMultipartType, user, null);
		assertArrayEquals(new Object[] { "ts5", "answer /multi-user", user }, (Object[]) ok.awaitOne().obj);
		assertTrue(received.get("/multi-user")[3].contains("multipart-value"));

		Results missing = new Results();
		net.sendPostWithUserObj(base + "/missing-post-user", null, false, missing, null, urlEncoded(), null, "ts6",
				BwHttpConnection.PostType.kUrlEncodedType, user, null);
		Message m = missing.awaitOne();
		assertEquals(BwHttpConnection.DID_ERROR, m.what);
		Object[] err = (Object[]) m.obj;
		assertEquals("ts6", err[0]);
		assertTrue(((String) err[1]).startsWith("HTTP/1.1 404"));
		assertEquals(user, err[2]);

		Results cut = new Results();
		net.sendPostWithUserObj(cutOffServer(), null, false, cut, multipart(), null, null, "ts11",
				BwHttpConnection.PostType.kMultipartType, user, null);
		assertEquals(BwHttpConnection.DID_ERROR, cut.awaitOne().what);
	}

	@Test
	public void sendSecurePostAnswersLikeAPost() throws Exception {
		Object user = new Object();
		Results ok = new Results();
		// This call takes no ts, so the first element of the result is empty.
		net.sendSecurePost(base + "/secure", null, false, ok, null, urlEncoded(),
				BwHttpConnection.PostType.kUrlEncodedType, user, "tok");
		Message m = ok.awaitOne();
		assertEquals(BwHttpConnection.DID_SUCCEED, m.what);
		assertArrayEquals(new Object[] { "", "answer /secure", user }, (Object[]) m.obj);
		assertEquals("key=url+value", received.get("/secure")[3]);
	}

	@Test
	public void putAndDeleteAnswerAsStrings() throws Exception {
		Results put = new Results();
		// A BwHttpConnection is built around the handler directly; PUT and DELETE both answer with
		// the body as a String.
		new BwHttpConnection(put).put(base + "/put", "put body", false, false, null, null);
		Message m = put.awaitOne();
		assertEquals(BwHttpConnection.DID_SUCCEED, m.what);
		assertEquals("answer /put", m.obj);
		assertEquals("PUT", received.get("/put")[0]);
		assertEquals("put body", received.get("/put")[3]);

		Results delete = new Results();
		new BwHttpConnection(delete).delete(base + "/delete", false, false, null, null);
		assertEquals("answer /delete", delete.awaitOne().obj);
		assertEquals("DELETE", received.get("/delete")[0]);
	}

	@Test
	public void clearDownloadsAbortsAHeldRequest() throws Exception {
		holdArrived = new CountDownLatch(1);
		Object user = new Object();
		Results held = new Results();
		// Waiting for holdArrived makes ClearDownloads hit a connection that is already talking to
		// the server.
		net.sendGet(base + "/hold", false, held, false, user, null);
		assertTrue(holdArrived.await(10, TimeUnit.SECONDS));
		net.ClearDownloads();
		Message m = held.awaitOne();
		assertEquals(BwHttpConnection.DID_ERROR, m.what);
		// Because a user object was given, this sendGet error is an Object[] with the object at
		// index 2, where the null-user GET above gave a String[].
		assertEquals(user, ((Object[]) m.obj)[2]);
	}

	@Test
	public void getBitmapDecodesTheImageOrReportsTheError() throws Exception {
		Object user = new Object();
		Results ok = new Results();
		net.getBitmap(base + "/image", false, ok, user, "tok", "ts7");
		Message m = ok.awaitOne();
		assertEquals(BwHttpConnection.DID_SUCCEED, m.what);
		// Bitmap results come wrapped in a BwNetworkRetVal holding the ts, the user object and
		// either the decoded Bitmap or, on error, a String.
		BwNetworkRetVal ret = (BwNetworkRetVal) m.obj;
		assertEquals("ts7", ret.getTS());
		assertEquals(user, ret.getUserObject());
		Bitmap bitmap = (Bitmap) ret.getReturnObject();
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
		assertEquals(Color.RED, bitmap.getPixel(2, 1));
		assertEquals("tok", received.get("/image")[2]);

		Results missing = new Results();
		net.getBitmap(base + "/missing-image", false, missing, user, null, "ts8");
		m = missing.awaitOne();
		assertEquals(BwHttpConnection.DID_ERROR, m.what);
		ret = (BwNetworkRetVal) m.obj;
		assertEquals("ts8", ret.getTS());
		assertTrue(((String) ret.getReturnObject()).contains("404"));

		holdArrived = new CountDownLatch(1);
		Results held = new Results();
		net.getBitmap(base + "/hold-image", false, held, user, null, "ts9");
		assertTrue(holdArrived.await(10, TimeUnit.SECONDS));
		// The static clearImageHTTPRequest aborts the held image request, which still ends with
		// DID_ERROR carrying its ts.
		BwHttpConnection.clearImageHTTPRequest();
		m = held.awaitOne();
		assertEquals(BwHttpConnection.DID_ERROR, m.what);
		assertEquals("ts9", ((BwNetworkRetVal) m.obj).getTS());
	}

	@Test
	public void moreRequestsThanRunAtOnceAllCompleteOnce() throws Exception {
		Results all = new Results();
		// Eight requests against a limit of five, so three wait in the queue for a freed slot;
		// each passes its index as the user object.
		for (int i = 0; i < 8; i++)
			net.sendGetWithUserObj(base + "/slow" + i, false, all, false, i, null);
		List<Message> ends = all.await(8);
		// The extra 200 ms and idle catch any late duplicate, which would push the total past 16:
		// one DID_START and one end message per request.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, all.messages.size());
		boolean[] seen = new boolean[8];
		for (Message m : ends) {
			assertEquals(BwHttpConnection.DID_SUCCEED, m.what);
			seen[(Integer) ((Object[]) m.obj)[2]] = true;
		}
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true }, seen);
		// The server's own count of overlapping /slow handlers confirms that no more than five ran
		// at once.
		assertTrue(mostRunning.get() <= 5);
	}

	@Test
	public void sessionCookieIsSentUntilReset() throws Exception {
		// Starting with no stored session makes the first request go out without a Cookie,
		// whatever ran before.
		BwHttpConnection.resetSessionId();
		Results first = new Results();
		net.sendGet(base + "/cookie", false, first, false, null, null);
		first.awaitOne();
		assertNull(received.get("/cookie")[1]);

		Results second = new Results();
		net.sendGet(base + "/after-cookie", false, second, false, null, null);
		second.awaitOne();
		// The Set-Cookie from /cookie is kept across connections and sent with the next request.
		assertTrue(received.get("/after-cookie")[1].contains("JSESSIONID=abc123"));

		BwHttpConnection.resetSessionId();
		Results third = new Results();
		net.sendGet(base + "/after-reset", false, third, false, null, null);
		third.awaitOne();
		assertNull(received.get("/after-reset")[1]);
	}

	@Test
	public void compressThenDecompressGivesTheTextBack() throws Exception {
		String text = "a text longer than the thirty-two bytes that decompress reads at once";
		assertEquals(text, BwNetworkInterface.decompress(BwNetworkInterface.compress(text)));
		// Forty copies of a character that takes two bytes in UTF-8 check that both directions use
		// the same character encoding.
		String accented = "a" + "\u00e9".repeat(40);
		assertEquals(accented, BwNetworkInterface.decompress(BwNetworkInterface.compress(accented)));
	}
}
