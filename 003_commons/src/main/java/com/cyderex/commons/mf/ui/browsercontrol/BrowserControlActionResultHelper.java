/*
 * Builds raw HTTP/1.1 plain-text replies for browser control actions and defines the action
 * contract. Each action made through the public constructor also gets a companion action whose id
 * ends in ".test". The companion runs its owning action and sets the test flag on the result, so
 * getResponse returns the test variant. The factory methods create results that build both reply
 * variants up front. The test variant is prefixed with a timestamp from the shared formatter.
 */
package com.cyderex.commons.mf.ui.browsercontrol;

import com.cyderex.commons.mf.ui.MFUIDebug;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BrowserControlActionResultHelper {

	/**
	 * Uses the same text for both the normal reply and the test reply.
	 */
	public static final IBrowserControlActionResult getBrowserControlActionResult(
			String response, boolean isOk) {
		return getBrowserControlActionResult(response, response, isOk);
	}

	public static final IBrowserControlActionResult getBrowserControlActionResult(
			String response, String testResponse, boolean isOk) {
		MFUIDebug.BROWSER_INTEGRATION.debug(
				"Create " + (isOk ? "OK" : "KO")
						+ " Browser Control Action Result: %s", response);
		return new BrowserControlActionResult(response, testResponse, isOk);
	}

	public interface IBrowserControlAction {
		/**
		 * Nel momento in cui una azione utilizza una UI dovrebbe verificare se
		 * e' stata invocata per eseguire un test o meno.
		 * 
		 * @see {@link BrowserControlManager#performReceived(String)}
		 */
		IBrowserControlActionResult execute(Map<String, String> parameters)
				throws Throwable;

		/**
		 * Si tratte dell'ID dell'azione. Non deve essere null.
		 */
		String getActionId();
	}

	public interface IBrowserControlActionResult {
		String getResponse();
	}

	public abstract static class AbstractBrowserControlAction implements
			IBrowserControlAction {
		private final String id;
		final boolean isTest;
		final AbstractBrowserControlAction testAction;

		protected AbstractBrowserControlAction(String id) {
			this(id, false);
		}

		/**
		 * Package-private so that only this class can create the companion instance with isTest
		 * set.
		 */
		AbstractBrowserControlAction(String id, boolean isTest) {
			this.isTest = isTest;
			this.id = id;
			// These checks run only when assertions are enabled: the id must be non-blank and
			// contain no '/'.
			assert !StringUtils.isBlank(this.id);
			assert this.id.indexOf('/') < 0;
			// The companion gets a null testAction, so companion creation stops after one level.
			if (isTest) {
				this.testAction = null;
			} else {
				// Companion action that delegates to this one and marks the result as a test
				this.testAction = new AbstractBrowserControlAction(
						id + ".test", true) {

					@Override
					public IBrowserControlActionResult execute(
							Map<String, String> parameters) throws Throwable {
						IBrowserControlActionResult result = AbstractBrowserControlAction.this
								.execute(parameters);
						// Results from other implementations are returned unchanged and keep their
						// normal reply.
						if (result instanceof BrowserControlActionResult) {
							((BrowserControlActionResult) result)
									.setTest(true);
						}
						return result;
					}
				};
			}
		}

		@Override
		public final String getActionId() {
			return this.id;
		}
	}

	static final class BrowserControlActionResult implements
			IBrowserControlActionResult {
		
		private final String response;
		private final String responseAsTest;
		private boolean isTest;

		private BrowserControlActionResult(String response, String testResponse,
				final boolean isOk) {
			// Both variants are built here, so the test timestamp is the creation time, not the
			// time getResponse is called.
			this.response = computeResponse(response, isOk, false);
			this.responseAsTest = computeResponse(testResponse, isOk, true);
			setTest(false);
		}

		final void setTest(boolean isTest) {
			this.isTest = isTest;
		}

		@Override
		public String getResponse() {
			if (isTest) {
				return responseAsTest;
			}
			return response;
		}

		private final static String computeResponse(String response,
					final boolean isOk, final boolean asTest) {
			
			String content = response;
			// For the response "ok", the test body is the timestamp, CRLF, "ok", CRLF. A null
			// response becomes empty.
			if (asTest) {
				String timestamp = SDF.format(new Date());
				content = timestamp
						+ "\r\n" + StringUtils.defaultString(response) + "\r\n";
			}
			StringBuffer sb = new StringBuffer();
			String statusLine = null;
			if (isOk) {
				statusLine = "HTTP/1.1 200 OK\r\n";
			} else {
				// On failure the response text becomes the reason phrase, so "boom" gives
				// "HTTP/1.1 500 boom".
				statusLine = "HTTP/1.1 500 " + response + "\r\n";
			}
			sb.append(statusLine);
			sb.append("Server: Acme\r\n");
			sb.append("Content-Type: text/plain; charset=UTF-8\r\n");
			// Counted in UTF-8 bytes to match the declared charset, so "é" counts as 2, not 1.
			sb.append("Content-Length: " + content.getBytes(StandardCharsets.UTF_8).length + "\r\n");
			sb.append("Connection: close\r\n");
			sb.append("\r\n");
			sb.append(content);

			return sb.toString();
		}

		@Override
		public String toString() {
			return super.toString() + " response=" + this.getResponse();
		}
	}

	/**
	 * Shared by all results for test timestamps, with millisecond precision.
	 */
	private final static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

	
}
