/*
 * A minimal HTTP/1.0 server on a background thread. The constructor binds a server socket and
 * starts a Worker that accepts one connection at a time, reads the request line, skips the headers
 * and writes the response produced by respond. The base respond returns null, so every request
 * gets 400 Bad Request unless a subclass overrides it. close stops the worker and closes the
 * socket, which ends the accept loop.
 */
package com.cyderex.commons.mf;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

class TrivialServer {

	private final ServerSocket serverSocket;
	private final Worker worker;
	private long lastConnectionTimestamp = 0;

	public TrivialServer(final int serverPort, InetAddress bindAddress) throws IOException {

		// Port 0 passes this check and lets the system pick a free port, which getListenPort then
		// reports.
		Preconditions.checkArgument(serverPort >= 0 && serverPort <= 65535, "Server port must be in the range 1-65535");

		this.serverSocket = new ServerSocket(serverPort, 5, bindAddress);

		this.worker = new Worker();
		this.worker.start();
	}

	/**
	 * Returns the port used by the server.
	 * 
	 * @return the port used by the server, or <code>-1</code> if the server
	 *         socket has not been opened yet.
	 */
	public int getListenPort() {
		return serverSocket.getLocalPort();
	}

	private final class Worker extends Thread {

		/**
		 * Volatile so that the flag set by close on another thread is seen by the worker loop.
		 */
		private volatile boolean stop = false;

		Worker() {
			super("TrivialServer-Worker");
		}

		@Override
		public void run() {
			MFDebug.TRIVIAL_SERVER.debug("Server open");
			while (true) {
				if (stop) {
					MFDebug.TRIVIAL_SERVER.debug("Server closed");
					return;
				}

				try {
					Socket socket = null;
					try {
						// will be interrupted with SocketException on stop
						MFDebug.TRIVIAL_SERVER.debug("Waiting for connection");
						socket = serverSocket.accept();
						lastConnectionTimestamp = new Date().getTime();
						MFDebug.TRIVIAL_SERVER.debug("Connection open, processing request");
						processRequest(socket);
					} catch (SocketException e) {
						// Thread.interrupted also clears the flag. An interrupted worker swallows
						// the exception from the closed socket and goes back to the stop check.
						// Any other socket error is rethrown to the outer handler, logged, and the
						// loop keeps serving.
						if (!Thread.interrupted()) {
							throw e;
						}
					} finally {
						// Every connection is closed after one request, matching the Connection:
						// close header; a null socket means accept itself was interrupted or
						// failed.
						if (socket != null) {
							socket.close();
							MFDebug.TRIVIAL_SERVER.debug("Connection closed");
						} else {
							MFDebug.TRIVIAL_SERVER.debug("Waiting interrupted");
						}
					}
				} catch (IOException e) {
					MFDebug.TRIVIAL_SERVER.debug("Network error", e);
				}
			}
		}
	}

	/**
	 * The request is read as US-ASCII, and its headers are consumed up to the first blank line or
	 * end of stream and discarded; any request body is never read.
	 */
	private void processRequest(Socket socket) throws IOException {
		// Read the request
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charsets.US_ASCII));

		// Read the request line
		String requestLine = reader.readLine();

		// Skip the headers
		for (String s = reader.readLine(); !Strings.isNullOrEmpty(s); s = reader.readLine()) {
		}

		// Parse the request
		Response response = null;
		if (requestLine != null) {
			List<String> parts = Splitter.on(CharMatcher.WHITESPACE).trimResults().splitToList(requestLine);
			// Only a request line of exactly three whitespace-separated parts reaches respond. For
			// example, "GET /status HTTP/1.1" gives method "GET" and URL "/status"; a missing line
			// or any other shape gets 400.
			if (parts.size() == 3) {
				// Generate the response
				response = respond(parts.get(0), parts.get(1));
			}
		}
		if (response == null) {
			response = new Response(400, "Bad Request");
		}

		MFDebug.TRIVIAL_SERVER.debug("Responding with %s", response);

		// Send the response
		OutputStream out = socket.getOutputStream();
		Writer outWriter = new OutputStreamWriter(out, Charsets.US_ASCII);
		outWriter.write("HTTP/1.0 " + response.statusCode + " " + response.statusText + CRLF);
		if (response.contentType != null) {
			outWriter.write("Content-Type: " + response.contentType + CRLF);
		}
		if (response.content != null) {
			outWriter.write("Content-Length: " + response.content.length + CRLF);
		}
		outWriter.write("Connection: close" + CRLF);
		outWriter.write(CRLF);
		// The writer must be flushed before the body bytes go to the underlying stream, or
		// buffered header text could land after the body.
		outWriter.flush();
		if (response.content != null) {
			out.write(response.content);
		}
		out.flush();
	}

	/**
	 * This method is called on each request to return the response.
	 * 
	 * @param method
	 *            the method
	 * @param url
	 *            the URL
	 * @return the response for the given request, or <code>null</code> to reply
	 *         with {@code 400 Bad Request} message
	 */
	@Nullable
	protected Response respond(String method, String url) {
		return null;
	}

	/** The end of line as used by the HTTP protocol. */
	private static final String CRLF = "\r\n";

	/**
	 * Status text is required. Content is read whole from the ByteSource at construction, so an
	 * IOException reaches the code building the response.
	 */
	protected final class Response {

		private final int statusCode;
		private final String statusText;
		@Nullable
		private final String contentType;
		@Nullable
		private final byte[] content;

		public Response(int statusCode, String statusText) {
			this.statusCode = statusCode;
			this.statusText = Preconditions.checkNotNull(statusText);
			this.contentType = null;
			this.content = null;
		}

		public Response(int statusCode, String statusText, @Nullable String contentType, ByteSource contentSource)
				throws IOException {
			this.statusCode = statusCode;
			this.statusText = Preconditions.checkNotNull(statusText);
			this.contentType = contentType;
			this.content = contentSource.read();
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			s.append(statusCode);
			s.append(" ");
			s.append(statusText);
			if (contentType != null && content != null) {
				s.append(" (");
				s.append(content.length);
				s.append(" bytes of ");
				s.append(contentType);
				s.append(" content)");
			}
			return s.toString();
		}
	}

	public long getLastConnectionTimestamp() {
		return lastConnectionTimestamp;
	}

	public void close() throws IOException {
		// The flag is set and the worker interrupted before the socket closes, so the
		// SocketException that wakes accept is treated as shutdown and the loop exits at its stop
		// check.
		worker.stop = true;
		worker.interrupt();
		serverSocket.close();
	}

}
