// Stand-in for the crash-log service that BwLogger.ProcessLogs uploads to; the real one cannot be
// had here. It keeps the entries in memory and prints each one.
// Run: java stubs/crashlog/CrashLogService.java PORT
package crashlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashLogService {

	public static final String PATH = "/BwService/api/crashlogentries/add";
	static final String[] FIELDS = { "projectName", "projectVersion", "deviceId", "username", "password", "debugLog", "ts" };
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final HttpServer server;
	private final List<Map<String, String>> entries = new CopyOnWriteArrayList<Map<String, String>>();

	/** Starts listening on 127.0.0.1; port 0 takes a free one. */
	public CrashLogService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::add);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<Map<String, String>> getEntries() {
		return entries;
	}

	public void stop() {
		server.stop(0);
	}

	private void add(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(exchange.getRequestMethod()) && type != null && type.contains("boundary=")) {
			fields = parseMultipart(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
		}
		int status = 200;
		for (String field : FIELDS) {
			if (!fields.containsKey(field))
				status = 400;
		}
		if (status == 200) {
			entries.add(fields);
			System.out.println("crash log entry: " + fields);
		}
		byte[] answer = (status == 200 ? "added" : "missing field").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Each part: its headers, a blank line, then its value up to the CRLF before the next boundary. */
	static Map<String, String> parseMultipart(byte[] body, String boundary) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int blank = part.indexOf("\r\n\r\n");
			if (blank < 0)
				continue;
			Matcher name = NAME.matcher(part.substring(0, blank));
			if (!name.find())
				continue;
			String value = part.substring(blank + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	public static void main(String[] args) throws IOException {
		CrashLogService service = new CrashLogService(Integer.parseInt(args[0]));
		System.out.println("crash-log stand-in listening on 127.0.0.1:" + service.getPort() + PATH);
	}
}
