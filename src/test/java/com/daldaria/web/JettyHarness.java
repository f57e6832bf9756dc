/*
 * Starts an embedded Jetty server with one servlet context and offers static POST helpers that the
 * other tests use as their HTTP client. Tests add filters and servlets to context before start,
 * which returns the base URL. BodyServlet runs whichever Body the test last stored in the shared
 * static field, so body must be set before requests are sent. close stops the server, so
 * try-with-resources ends each test's server.
 */
package com.daldaria.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Test host: an embedded Jetty on 127.0.0.1 with a free port, and a plain HTTP client.
 */
public class JettyHarness implements AutoCloseable {

	/** What a BodyServlet does with a request: set by the test. */
	public interface Body {
		void doService(HttpServletRequest req, HttpServletResponse resp) throws Exception;
	}

	/**
	 * volatile because the test thread writes it and Jetty's worker threads read it.
	 */
	public static volatile Body body;

	public static class BodyServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) {
			try {
				body.doService(req, resp);
			} catch (Exception e) {
				// Wrapped unchecked so Jetty answers with a server error, which post still reads
				// as a string.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Port 0 lets the system pick a free port, and the server listens on loopback only.
	 */
	public final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	/**
	 * SESSIONS turns on HttpSession support, which the session tests use through req.getSession.
	 */
	public final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

	public JettyHarness() {
		context.setContextPath("/");
		server.setHandler(context);
	}

	public String start() throws Exception {
		server.start();
		// The real port is known only after start, read from the first connector.
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}

	/** POSTs data; headers are name, value pairs. */
	public static String post(String url, String contentType, byte[] data, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		if (contentType != null) {
			con.setRequestProperty("Content-Type", contentType);
		}
		// Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(data);
		}
		// For status 400 and up, reading the error stream returns the error body instead of
		// getInputStream throwing IOException.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		// The error stream can be null when the response has no body, which leaves the result
		// empty.
		if (in != null) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				res.write(buf, 0, n);
			}
		}
		return new String(res.toByteArray(), StandardCharsets.UTF_8);
	}

	public static final String BOUNDARY = "----daldariaTestBoundary";

	/** A multipart/form-data body: parts are field name, file name (null for a plain field), bytes. */
	public static byte[] multipart(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Parts come in triples, so the index steps by 3; the third element must be a byte array.
		for (int i = 0; i < parts.length; i += 3) {
			String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
					+ (parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.UTF_8));
			out.write((byte[]) parts[i + 2]);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter ends with "--" after the boundary, as multipart/form-data
		// requires.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	public static String postMultipart(String url, Object... parts) throws Exception {
		return post(url, "multipart/form-data; boundary=" + BOUNDARY, multipart(parts));
	}

	public static String post(String url, String text) throws Exception {
		// A text body is sent as UTF-8 JSON with no extra headers.
		return post(url, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
