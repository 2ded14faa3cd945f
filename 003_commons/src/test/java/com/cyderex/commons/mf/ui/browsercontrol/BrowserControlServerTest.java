package com.cyderex.commons.mf.ui.browsercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper.IBrowserControlActionResult;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The browser integration server answers the browser's GET requests on a local port.
 */
public class BrowserControlServerTest {

	@Test(timeout = 10000)
	public void aConnectionWithoutRequestLeavesTheServerAnswering() throws Exception {
		int port = freePort();
		BrowserControlServer server = new BrowserControlServer(port) {
			@Override
			protected IBrowserControlActionResult received(final String httpQueryString) {
				return () -> "answer " + httpQueryString;
			}
		}.start();
		try {
			// connects and closes without sending a request line
			new Socket("localhost", port).close();
			try (Socket client = new Socket("localhost", port)) {
				client.getOutputStream().write("GET /ping HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
				assertEquals("answer /ping", IOUtils.toString(client.getInputStream(), "US-ASCII"));
			}
		} finally {
			server.stop();
		}
	}

	@Test(timeout = 10000)
	public void anAccentedResponseReachesTheBrowserWhole() throws Exception {
		int port = freePort();
		BrowserControlServer server = new BrowserControlServer(port) {
			@Override
			protected IBrowserControlActionResult received(final String httpQueryString) {
				return BrowserControlActionResultHelper.getBrowserControlActionResult("M\u00fcller", true);
			}
		}.start();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/name").openConnection();
			assertTrue(connection.getContentType(), connection.getContentType().endsWith("charset=UTF-8"));
			assertEquals("M\u00fcller", IOUtils.toString(connection.getInputStream(), "UTF-8"));
		} finally {
			server.stop();
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
			return free.getLocalPort();
		}
	}
}
