/*
 * Serves the test pages from one HTTP server that url starts on first use; stop shuts it, and a
 * later url starts it again. Each request looks first at the pages put has replaced or added, then
 * on disk, so a put page hides the file until reset clears the map.
 */
package com.solleto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The tests' book site: src/test/resources/site served on 127.0.0.1, with pages a test may
 * replace or add, and the cookie of the last request. "{base}" in a page becomes the site's
 * address.
 */
public class TestSite {
	private static final File ROOT = new File("src/test/resources/site");
	private static final Map<String, byte[]> changed = new HashMap<String, byte[]>();
	private static HttpServer server;
	private static int port;
	public static volatile String lastCookie;

	public static synchronized String url(String path) throws IOException {
		if (server == null) {
			// port starts at 0, so the first server takes a free port; after stop, the next server
			// binds the same port again, and URLs built earlier stay valid.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			port = server.getAddress().getPort();
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					// Written on the server's thread and read by the tests, hence volatile; null
					// when the request sent no Cookie header.
					lastCookie = ex.getRequestHeaders().getFirst("Cookie");
					String path = ex.getRequestURI().getPath();
					byte[] body = changed.get(path);
					File file = new File(ROOT, path);
					if (body == null && file.isFile())
						body = Files.readAllBytes(file.toPath());
					// ISO-8859-1 maps each byte to one char and back, so text in any encoding
					// passes through unchanged apart from the placeholder; png files are sent
					// untouched.
					if (body != null && !path.endsWith(".png"))
						body = new String(body, "ISO-8859-1").replace("{base}", "http://127.0.0.1:" + port).getBytes("ISO-8859-1");
					if (body == null) {
						ex.sendResponseHeaders(404, -1);
					} else {
						ex.sendResponseHeaders(200, body.length);
						OutputStream out = ex.getResponseBody();
						out.write(body);
						out.close();
					}
					ex.close();
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + port + path;
	}

	public static byte[] read(String path) throws IOException {
		return Files.readAllBytes(new File(ROOT, path).toPath());
	}

	public static void put(String path, byte[] body) {
		changed.put(path, body);
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public static void reset() {
		changed.clear();
	}
}
