/*
 * Starts a JDK HttpServer on loopback before each test and stops it after. Its /echo handler
 * writes back the request method, raw query, X-Test header and body. Each test builds an
 * HttpSender and reads status and body through the closeable HttpResponse. The multipart test adds
 * its own context and checks which part becomes the message body.
 */
package com.cyderex.commons.base.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpSenderTest {

	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system pick a free port, read back once the server has started; backlog
		// 0 selects the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes the method, the query and the body
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			// String concatenation turns a missing query or header into "null", which the POST
			// test expects.
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ exchange.getRequestHeaders().getFirst("X-Test") + " " + body.toString("UTF-8"))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			// 201 rather than 200 shows that the status code is read from the reply, not assumed.
			exchange.sendResponseHeaders(201, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void getSendsParametersInTheQueryAndReadsTheBody() throws Exception {
		HttpSender sender = new HttpSender.Builder(HttpSender.MethodType.GET).uri(url).parameter("a", "1")
				.parameter("a", "2").header("X-Test", "yes").build();
		try (HttpResponse response = sender.send()) {
			assertEquals(201, response.getStatusCode());
			// Repeated parameters keep both values in order; the trailing space is the empty GET
			// body.
			assertEquals("GET a=1&a=2 yes ", response.getMessage().getBody());
		}
	}

	@Test
	public void postSendsTheEntityAsBody() throws Exception {
		HttpSender sender = new HttpSender.Builder(HttpSender.MethodType.POST).uri(url)
				.entity("<x>\u00e9</x>", "text/xml", "UTF-8").build();
		try (HttpResponse response = sender.send()) {
			// The é surviving the round trip shows the entity encoded as UTF-8 and the reply
			// decoded as UTF-8.
			assertEquals("POST null null <x>\u00e9</x>", response.getMessage().getBody());
		}
	}

	@Test
	public void aMultipartMainPartWithoutCharsetIsRead() throws Exception {
		server.createContext("/parts", exchange -> {
			// The main part declares no charset parameter; its body must still come back, without
			// the surrounding CRLF and boundary lines.
			byte[] answer = "--XYZ\r\nContent-Type: text/xml\r\n\r\n<x/>\r\n--XYZ--\r\n".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "multipart/related; type=\"text/xml\"; boundary=XYZ");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		HttpSender sender = new HttpSender.Builder(HttpSender.MethodType.GET).uri(url.replace("/echo", "/parts")).build();
		try (HttpResponse response = sender.send()) {
			assertEquals("<x/>", response.getMessage().getBody());
		}
	}
}
