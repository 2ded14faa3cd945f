/*
 * Keeps one registry of browser control actions, keyed by upper-cased id, and runs a single local
 * HTTP server that dispatches each request's path to an action. The port comes from a preference
 * range: getFreePort tries to bind each port in turn, and restart replaces the server only when
 * the chosen port changes. Registering an action restarts a running server. Each request is routed
 * through performReceived, which parses the path and the query into an action id and parameters. A
 * server that is no longer the current one stops itself on its next request, and any failure
 * becomes a 500 "Cannot perform" reply.
 */
package com.cyderex.commons.mf.ui.browsercontrol;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.Range;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper.AbstractBrowserControlAction;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper.IBrowserControlAction;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper.IBrowserControlActionResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.IPreferenceStore;

public final class BrowserControlManager {

	public static final boolean ENABLE_2810 = "".equals("");
	public static final String DEFAULT_PORT_RANGE = "4480-4489";
	public static final String PLUGIN_INSTALL_URL = "https://downloads.example/browsercontrol";

	public static final BrowserControlManager INSTANCE = new BrowserControlManager();
	private BrowserControlServer fServer;

	/**
	 * Keys are upper-cased ids, so both registration and lookup ignore case: "Open" and "OPEN"
	 * collide.
	 */
	private final Map<String, IBrowserControlAction> actionMap = new HashMap<String, IBrowserControlAction>();

	private BrowserControlManager() {
		MFUIDebug.BROWSER_INTEGRATION.debug("%s created",
				BrowserControlManager.class);
	}

	static final void logException(Throwable exception) {
		MFUIDebug.BROWSER_INTEGRATION.debug(Throwables
				.getStackTraceAsString(exception));
	}

	/**
	 * Null actions are ignored and a duplicate id throws before anything changes. A non-test
	 * AbstractBrowserControlAction then registers its ".test" companion through a recursive call,
	 * which stops there because the companion's isTest is true.
	 */
	public final void registerAction(IBrowserControlAction action)
			throws Exception {
		if (action == null) {
			return;
		}
		final String actionId = action.getActionId().toUpperCase();
		MFUIDebug.BROWSER_INTEGRATION
				.debug("Registering action:%s", actionId);
		if (actionMap.containsKey(actionId)) {
			throw new Exception("Action " + actionId + " already registered");
		}
		try {
			actionMap.put(actionId, action);
		} finally {
			// The restart runs in a finally block, so even a failing put leaves a running server
			// restarted.
			if (isRunning()) {
				restart();
			}
		}

		if (action instanceof AbstractBrowserControlAction) {
			AbstractBrowserControlAction action2 = ((AbstractBrowserControlAction) action);
			if (action2.isTest) {
				return;
			}
			final AbstractBrowserControlAction testAction = action2.testAction;
			if (testAction != null) {
				if (!testAction.isTest) {
					logException(new RuntimeException("Unexpected state"));
					return;
				}
				registerAction(testAction);
			}
		}

	}

	/**
	 * Publishes the current port as a system property, and clears it to an empty value when the
	 * server is removed.
	 */
	private final void setServer(BrowserControlServer server) {
		fServer = server;
		System.setProperty("BrowserControlManagerServerPort",
				server != null ? Integer.toString(server.port) : "");
	}

	private final BrowserControlServer getServer() {
		return fServer;
	}

	public final boolean isRunning() {
		try {
			final BrowserControlServer server = getServer();
			return server == null || server.isClosed() ? false : true;
		} catch (Throwable exception) {
			logException(exception);
		}
		return false;
	}

	public final Integer getCurrentPort() {
		try {
			BrowserControlServer server = getServer();
			if (server == null) {
				return null;
			}
			return server.port;
		} catch (Throwable exception) {
			logException(exception);
			return null;
		}
	}

	/**
	 * Reads the port range from preferences and probes it for a free port. If the port found
	 * equals the current server's port, nothing changes. Otherwise the old server is stopped and a
	 * new one started. A failed start logs a warning that tells "no free port in range" apart from
	 * "could not start".
	 */
	public final void restart() {
		final BrowserControlServer server = getServer();
		final int oldPort = server != null ? server.port : -1;
		final ImmutablePair<Range<Integer>, Integer> pair = getFreePort();
		final Range<Integer> range = pair != null ? pair.first : null;
		final Integer newPort = pair != null ? pair.second : null;
		// oldPort is -1 when there is no server, so this comparison can only match when a server
		// exists.
		if (newPort != null && oldPort == newPort) {
			return;
		}
		stop();
		start(newPort);
		if (!isRunning()) {
			if (newPort == null) {
				Logs.logWarning("No free port found in " + range + " range",
						MFUIPlugin.getDefault().getBundle());
			} else {
				Logs.logWarning("Cannot start browser integration server",
						MFUIPlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Returns without starting when ENABLE_2810 is false or no port was found; every failure is
	 * logged and swallowed, so callers check isRunning afterwards.
	 */
	private void start(Integer port) {
		try {
			if (!ENABLE_2810) {
				return;
			}
			if (port == null) {
				MFUIDebug.BROWSER_INTEGRATION.debug("Cannot start on null port");
				return;
			}
			MFUIDebug.BROWSER_INTEGRATION.debug("Starting on port %s", port);
			// The server is stored before it starts, so the identity check in received already
			// sees it as current for its first request.
			setServer(new InternalHttpServer(port));
			getServer().start();
		} catch (Throwable exception) {
			logException(exception);
		}
	}

	/**
	 * The finally block clears the server and the port property even when stopping it throws.
	 */
	public final void stop() {
		try {
			BrowserControlServer server = getServer();
			if (server != null) {
				server.stop();
			}
		} catch (Throwable exception) {
			logException(exception);
		} finally {
			setServer(null);
		}
	}

	private final class InternalHttpServer extends BrowserControlServer {

		private final IBrowserControlActionResult CANNOT_PERFORM_ACTION = BrowserControlActionResultHelper
				.getBrowserControlActionResult("Cannot perform", false);

		public InternalHttpServer(int port) throws UnknownHostException,
				IOException {
			super(port);
			MFUIDebug.BROWSER_INTEGRATION.debug(
					"Created a new server on '%s'", port);
		}

		@Override
		protected IBrowserControlActionResult received(String httpQueryString) {
			MFUIDebug.BROWSER_INTEGRATION.debug("received:%s", httpQueryString);
			IBrowserControlActionResult result = null;
			try {
				// A server that restart has replaced no longer matches getServer, so instead of
				// dispatching it stops itself and replies with CANNOT_PERFORM_ACTION.
				if (BrowserControlManager.this.getServer() == this) {
					result = performReceived(StringUtils
							.defaultString(httpQueryString));
				} else {
					stop();
				}
			} catch (Exception exception) {
				logException(exception);
			}
			// A null result covers an unknown action, an action that threw, or a stale server; all
			// of them get the same 500 reply.
			if (result == null) {
				return CANNOT_PERFORM_ACTION;
			}
			return result;
		}

	}

	/**
	 * Trace for "/open/?url=a%20b": the leading slash is dropped, "open/" before '?' loses its
	 * trailing slash and becomes "OPEN", and "url=a%20b" decodes to {url="a b"}. Returns null when
	 * no action matches or when execute throws; the exception is only written to the debug log.
	 */
	private final IBrowserControlActionResult performReceived(
			String httpQueryString) {
		IBrowserControlActionResult result = null;
		try {
			MFUIDebug.BROWSER_INTEGRATION.debug("Received: %s", httpQueryString);
			// A bare "/" is left as is, and removing the trailing slash then gives the empty
			// action id.
			if (httpQueryString.startsWith("/") && httpQueryString.length() > 1) {
				httpQueryString = httpQueryString.substring(1);
			}
			String actionId = StringUtils.defaultString(
					StringUtils.removeEnd(
							StringUtils.substringBefore(httpQueryString, "?"),
							"/")).toUpperCase();

			final String data = StringUtils.defaultString((StringUtils.substringAfter(
					httpQueryString, "?")));
			// The '?' is put back because getParameters only reads the text after the first '?'.
			final Map<String, String> parameters = getParameters('?' + data);

			IBrowserControlAction action = this.actionMap.get(actionId);
			if (MFUIDebug.BROWSER_INTEGRATION.isEnabled()) {
				if (action != null) {
					MFUIDebug.BROWSER_INTEGRATION.debug(
							"GetAction(%s, %s): %s", actionId, data, action);
					StringBuilder sb = new StringBuilder();
					final List<String> keys = new ArrayList<String>(parameters.keySet());
					Collections.sort(keys);										
					for (String key : keys) {
						sb.append(key + ':' + parameters.get(key) + '\n');
					}
					MFUIDebug.BROWSER_INTEGRATION.debug(
							"%s perform received: %s\n%s", actionId, data,
							sb.toString());
				} else {
					MFUIDebug.BROWSER_INTEGRATION.debug(
							"Action '%s' not founds", actionId);
				}
			}
			if (action == null) {
				return null;
			}
			result = action.execute(parameters);
		} catch (Throwable exception) {
			MFUIDebug.BROWSER_INTEGRATION.debug(Throwables
					.getStackTraceAsString(exception));
		}
		return result;
	}

	/**
	 * Always returns a pair: the parsed range, or null when the preference is empty or malformed,
	 * plus the first free port or null. An exception while reading preferences also yields a null
	 * port.
	 */
	private final ImmutablePair<Range<Integer>, Integer> getFreePort() {
		Range<Integer> range = null;
		try {
			IPreferenceStore prefStore = MFUIPlugin.getDefault()
					.getPreferenceStore();
			range = computePortRange(prefStore
					.getString("RUNTIME_BROWSER_INTEGRATION_PORT_RANGE"));
			return ImmutablePair.of(range, getFreePort(range));
		} catch (Throwable exception) {
			logException(exception);
		}
		return ImmutablePair.of(range, null);
	}

	private final static Integer getFreePort(final Range<Integer> range) {
		MFUIDebug.BROWSER_INTEGRATION.debug("Find free port %s", range);
		if (range == null) {
			return null;
		}
		// Probes in ascending order and returns the first port where a server socket can be
		// opened. Each probe socket is closed again before returning, so the port is free but not
		// reserved.
		for (int port = range.min; port <= range.max; port++) {
			MFUIDebug.BROWSER_INTEGRATION.debug("Try to open on port %s", port);
			Integer freePort = null;
			ServerSocket serverSocket = null;
			try {
				serverSocket = BrowserControlServer.buildServerSocket(port);
				if (serverSocket != null && !serverSocket.isClosed()) {
					freePort = port;
				}
			} catch (Throwable e) {
				// port not available, try the next one
			} finally {
				try {
					if (serverSocket != null) {
						serverSocket.close();
					}
				} catch (Throwable e) {
				}
			}
			if (freePort != null) {
				MFUIDebug.BROWSER_INTEGRATION.debug("Found free port %s",
						freePort);
				return freePort;
			}
		}
		return null;
	}

	/**
	 * Parses "min-max", trimming spaces around each side. For example, " 10 - 20 " gives 10..20,
	 * "0-70000" is clamped to 1..65535, and "20-10" gives null. "-5" (dash at index 0), "5-"
	 * (nothing after the dash) and "a-5" (not a number) also give null.
	 */
	public final static Range<Integer> computePortRange(String text) {
		if (Strings.isNullOrEmpty(text)) {
			return null;
		}
		Range<Integer> range = null;
		final int lessIndex = text.indexOf('-');
		if (lessIndex > 0 && text.length() > lessIndex + 1) {
			String minS = text.substring(0, lessIndex).trim();
			String maxS = text.substring(lessIndex + 1).trim();
			try {
				int max = Integer.parseInt(maxS);
				int min = Integer.parseInt(minS);
				if (max < min) {
					return null;
				}
				range = Range.of(Math.max(1, min), Math.min(65535, max));
			} catch (Throwable exception) {
			}
		}
		return range;
	}

	/**
	 * Splits the text after '?' on '&' and each part on its first '=' only, so "a&b=1=2" gives
	 * a→null and b→"1=2". Names and values are URL-decoded as UTF-8, and a repeated name keeps its
	 * last value.
	 */
	protected static Map<String, String> getParameters(String uri) {
		Map<String, String> map = new HashMap<String, String>();
		String queryString = StringUtils.substringAfter(uri, "?");
		if (queryString != null) {
			String[] parts = StringUtils.split(queryString, "&");
			for (String part : parts) {
				String[] tokens = StringUtils.split(part, "=", 2);
				try {
					if (tokens.length == 2) {
						map.put(URLDecoder.decode(tokens[0], "UTF-8"),
								URLDecoder.decode(tokens[1], "UTF-8"));
					} else if (tokens.length == 1) {
						map.put(URLDecoder.decode(tokens[0], "UTF-8"), null);
					}
				} catch (UnsupportedEncodingException e) {
					assert false : "Encoding should be supported";
				}
			}
		}
		return map;
	}
}
