/*
 * Serves one local HTTP connection at a time. It reads the request line of a GET, passes the
 * request target to the subclass's received method, writes the returned text back and then closes
 * the connection. start runs a named worker thread that repeats execute until stop sets the
 * volatile flag. stop also closes the server socket, which makes a blocked accept throw. The
 * current client socket and its streams are kept in fields so ensureConnectionClientClosed can
 * release them from the worker thread or from stop. If the loop ends while stop has not been
 * called, the worker asks BrowserControlManager to stop and restart.
 */
package com.cyderex.commons.mf.ui.browsercontrol;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper.IBrowserControlActionResult;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

abstract class BrowserControlServer {

	// ------------------------------------------------------------------------
	// Attributes
	// ------------------------------------------------------------------------

	private ServerSocket serverSocket;
	private Socket connectedClient;
	private InputStream inputStream = null;
	private BufferedReader inFromClient = null;
	private OutputStream outputStream = null;
	private DataOutputStream outToClient = null;
	/**
	 * Written by stop on the caller's thread and read by the worker loop before each execute;
	 * volatile makes the change visible to the worker.
	 */
	private volatile boolean stopNow = false;
	public final int port;
	private final String id;

	// ------------------------------------------------------------------------
	// Life Cycle
	// ------------------------------------------------------------------------

	public BrowserControlServer(final int port) throws UnknownHostException, IOException {
		super();
		// The id is the current time in milliseconds in uppercase base 36 plus the port. For
		// example, a clock of 1296 ms and port 8080 give "Server[100:8080]".
		this.id = new StringBuilder().append("Server[").append(Long.toString(System.currentTimeMillis(), 36).toUpperCase()).append(":").append(port).append("]").toString();
		this.port = port;
		this.serverSocket = buildServerSocket(port);
		MFUIDebug.BROWSER_INTEGRATION.debug("%s %s is waiting", id, serverSocket);
	}

	// ------------------------------------------------------------------------
	// Server Socket
	// ------------------------------------------------------------------------

	static final ServerSocket buildServerSocket(final int port) throws UnknownHostException, IOException {
		// Binds only to the address that "localhost" resolves to, with a queue of 10 pending
		// connections. A port already in use fails here as an IOException from the constructor.
		return new ServerSocket(port, 10, InetAddress.getByName("localhost"));
	}

	// ........................................................................

	private final void setServerSocket(final ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	private final ServerSocket getServerSocket() {
		return this.serverSocket;
	}

	private final boolean isServerSocketClosed() {
		if (getServerSocket() == null || getServerSocket().isClosed()) {
			return true;
		}
		return false;
	}

	/**
	 * The field is cleared in finally even when close fails, so isServerSocketClosed reports true
	 * afterwards.
	 */
	private final void ensureServerSocketClosed() {
		MFUIDebug.BROWSER_INTEGRATION.debug("%s Ensure Server Socket Closed", id);
		try {
			if (getServerSocket() != null) {
				getServerSocket().close();
			}
		} catch (Throwable e) {
			BrowserControlManager.logException(e);
		} finally {
			setServerSocket(null);
		}
	}

	// ------------------------------------------------------------------------
	// Client Socket
	// ------------------------------------------------------------------------

	private final void setConnectedClient(final Socket connectedClient) {
		this.connectedClient = connectedClient;
	}

	private void setStreams(final QueryString queryString) {
		this.inFromClient = queryString != null ? queryString.getInFromClient() : null;
		this.inputStream = queryString != null ? queryString.getInputStream() : null;
	}

	private void setStreams(final Response response) {
		this.outputStream = response != null ? response.getOutputStream() : null;
		this.outToClient = response != null ? response.getOutToClient() : null;
	}

	private final Socket getConnectedClient() {
		return this.connectedClient;
	}

	private final boolean isConnectionClientClosed() {
		if (getConnectedClient() == null || getConnectedClient().isClosed()) {
			return true;
		}
		return false;
	}

	/**
	 * closeQuietly skips null streams, and the finally block clears every field, so calling this
	 * again, or before any client has connected, does no harm.
	 */
	private final void ensureConnectionClientClosed() {
		MFUIDebug.BROWSER_INTEGRATION.debug("%s Ensure Connection Client Closed", id);
		try {

			// Streams
			IOUtils.closeQuietly(this.inFromClient);
			IOUtils.closeQuietly(this.inputStream);
			IOUtils.closeQuietly(this.outputStream);
			IOUtils.closeQuietly(this.outToClient);

			// Socket
			if (getConnectedClient() != null) {
				getConnectedClient().close();
			}
		} catch (Throwable e) {
			BrowserControlManager.logException(e);
		} finally {
			setConnectedClient(null);
			setStreams((QueryString) null);
			setStreams((Response) null);
		}
	}

	// ------------------------------------------------------------------------
	// Stop Mode
	// ------------------------------------------------------------------------

	public final void stop() {
		MFUIDebug.BROWSER_INTEGRATION.debug("%s Stop", id);
		// The flag is set before the sockets are closed. The worker, woken by the SocketException
		// from accept, then sees stopNow and exits without a restart.
		this.stopNow = true;
		ensureClosed();
	}

	private final void ensureClosed() {
		ensureConnectionClientClosed();
		ensureServerSocketClosed();
	}

	/**
	 * True only when both the client and the server socket are null or closed.
	 */
	public final boolean isClosed() {
		if (isConnectionClientClosed() && isServerSocketClosed()) {
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------
	// Run
	// ------------------------------------------------------------------------

	public final BrowserControlServer start() {
		MFUIDebug.BROWSER_INTEGRATION.debug("%s Start", id);
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doRun();
				} catch (Throwable exception) {
					Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
				}
			}

			private void doRun() {
				final String currentId = id;
				try {
					while (!stopNow) {
						execute();
					}
				} catch (Throwable e) {
					BrowserControlManager.logException(e);
				} finally {
					// The sockets are released whether the loop ended through stop or through a
					// Throwable that escaped execute.
					ensureClosed();
				}
				MFUIDebug.BROWSER_INTEGRATION.debug("%s End", currentId);
				// A requested stop ends the thread here. Any other way out of the loop means
				// execute failed, so the manager is told to stop and restart.
				if (stopNow) {
					return;
				}
				MFUIDebug.BROWSER_INTEGRATION.debug("%s Restart now!", currentId);

				// Restart
				BrowserControlManager.INSTANCE.stop();
				BrowserControlManager.INSTANCE.restart();
			}
		});
		thread.setName(new StringBuilder().append("Browser integration - ").append(id).toString());
		thread.start();
		return this;
	}

	// ------------------------------------------------------------------------
	// Execute
	// ------------------------------------------------------------------------

	private final void execute() throws Throwable {
		MFUIDebug.BROWSER_INTEGRATION.debug("%s Execute", id);
		try {

			// Reset
			ensureConnectionClientClosed();

			// Wait
			try {
				// Blocks until a browser connects. If stop closed the server socket, the
				// SocketException returns quietly. Any other failure is logged and leaves
				// connectedClient null.
				setConnectedClient(getServerSocket().accept());
			} catch (SocketException e) {
				if (isServerSocketClosed()) {
					return;
				}
				BrowserControlManager.logException(e);
			} catch (Throwable e) {
				BrowserControlManager.logException(e);
			}

			// Client Closed?
			if (isConnectionClientClosed()) {
				return;
			}
			MFUIDebug.BROWSER_INTEGRATION.debug("%s Client %s is connected", id, getConnectedClient());
			
			// Read what the browser has sent into a socket
			final QueryString queryString = getQueryString(getConnectedClient());
			// The streams are stored before the error check, so the finally block closes whatever
			// was opened even when reading failed.
			setStreams(queryString);
			if (queryString != null && queryString.getException() != null) {
				BrowserControlManager.logException(queryString.getException());
				return;
			}

			// Execute Action
			final String httpQueryString = StringUtils.defaultString(queryString != null ? queryString.getHttpQueryString() : null);
			MFUIDebug.BROWSER_INTEGRATION.debug("%s QS=%s", id, httpQueryString);
			if (StringUtils.isBlank(httpQueryString)) {
				return;
			}
			// A null result makes sendResponse return null, so nothing is written and the
			// connection is simply closed.
			final IBrowserControlActionResult result = received(httpQueryString);
			MFUIDebug.BROWSER_INTEGRATION.debug("%s Send Response:\n%s", id, result != null ? result.getResponse() : null);

			// Send a response to the browser
			final Response response = sendResponse(getConnectedClient(), result);
			setStreams(response);
			// A write failure is rethrown. It leaves execute and ends the worker loop, which then
			// triggers the restart path unless stop was called.
			if (response != null && response.getException() != null) {
				throw response.getException();
			}
		}

		// Close always
		finally {
			// Runs on every path, including the early returns above.
			ensureConnectionClientClosed();
		}
	}

	// ------------------------------------------------------------------------
	// Templated Method
	// ------------------------------------------------------------------------

	protected abstract IBrowserControlActionResult received(String httpQueryString);

	// ------------------------------------------------------------------------
	// Query String
	// ------------------------------------------------------------------------

	private static final QueryString getQueryString(final Socket connectedClient) {
		final QueryString queryString = new QueryString();
		try {

			// Streams
			queryString.setInputStream(connectedClient.getInputStream());
			// No charset is given, so the reader decodes with the platform default.
			queryString.setInFromClient(new BufferedReader(new InputStreamReader(queryString.getInputStream())));

			// Get HTTP Method & Http QS
			final String requestString = queryString.getInFromClient().readLine();
			final StringTokenizer tokenizer = new StringTokenizer(requestString);
			final String httpMethod = tokenizer.nextToken();

			// Read until end
			if ("GET".equalsIgnoreCase(httpMethod)) {
				queryString.setHttpQueryString(tokenizer.nextToken());
				// Header lines are read and discarded up to the blank line that ends them, or up
				// to end of stream, since a null line also counts as blank. The whole request is
				// therefore consumed before the reply is written.
				while (!StringUtils.isBlank(queryString.getInFromClient().readLine())) {
					// Do nothing
					;
				}
			} else {
				throw new RuntimeException(new StringBuilder().append("Invalid method ").append(httpMethod).toString());
			}
		} catch (Throwable exception) {
			queryString.setException(exception);
		}
		return queryString;
	}

	// ------------------------------------------------------------------------
	// Response
	// ------------------------------------------------------------------------

	private static final Response sendResponse(final Socket connectedClient, final IBrowserControlActionResult result) {

		// No result
		if (result == null) {
			// No streams are opened, so the caller stores nulls and writes nothing.
			return null;
		}

		// Write
		final Response response = new Response();
		try {
			response.setOutputStream(connectedClient.getOutputStream());
			response.setOutToClient(new DataOutputStream(response.getOutputStream()));
			// The text is sent as UTF-8 bytes exactly as given. Nothing here adds a status line or
			// headers, so the result must carry the full HTTP response.
			response.getOutToClient().write(result.getResponse().getBytes(StandardCharsets.UTF_8));
		} catch (Throwable exception) {
			response.setException(exception);
		}
		return response;
	}

	// ------------------------------------------------------------------------
	// Getter
	// ------------------------------------------------------------------------

	public String toString() {
		// Both flags are computed when this is called, so the text reflects the socket state at
		// that moment.
		return new StringBuilder().append(BrowserControlServer.class.getSimpleName()).append(" port=").append(port).append(" ServerSocketClosed=").append(isServerSocketClosed())
				.append("  ConnectionClientClosed=").append(isConnectionClientClosed()).toString();
	}

	// ------------------------------------------------------------------------
	// QueryString
	// ------------------------------------------------------------------------

	private static final class QueryString {

		/**
		 * Carries the opened input streams back with the parsed target or the failure, so the
		 * server can close the streams in either case.
		 */
		private String httpQueryString;
		private InputStream inputStream;
		private BufferedReader inFromClient;
		private Throwable exception;

		public void setInputStream(final InputStream inputStream) {
			this.inputStream = inputStream;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public void setInFromClient(final BufferedReader inFromClient) {
			this.inFromClient = inFromClient;
		}

		public BufferedReader getInFromClient() {
			return inFromClient;
		}

		public void setHttpQueryString(final String httpQueryString) {
			this.httpQueryString = httpQueryString;
		}

		public String getHttpQueryString() {
			return httpQueryString;
		}

		public void setException(final Throwable exception) {
			this.exception = exception;
		}

		public Throwable getException() {
			return exception;
		}
	}

	// ------------------------------------------------------------------------
	// Response
	// ------------------------------------------------------------------------

	private static final class Response {

		/**
		 * Carries the opened output streams and any write failure back to execute, which stores
		 * the streams for closing and rethrows the failure.
		 */
		private OutputStream outputStream = null;
		private DataOutputStream outToClient = null;
		private Throwable exception;

		public void setOutputStream(final OutputStream outputStream) {
			this.outputStream = outputStream;
		}

		public OutputStream getOutputStream() {
			return outputStream;
		}

		public void setOutToClient(final DataOutputStream outToClient) {
			this.outToClient = outToClient;
		}

		public DataOutputStream getOutToClient() {
			return outToClient;
		}

		public void setException(final Throwable exception) {
			this.exception = exception;
		}

		public Throwable getException() {
			return exception;
		}
	}
}
