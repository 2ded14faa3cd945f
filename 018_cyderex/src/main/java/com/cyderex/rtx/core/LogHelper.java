/*
 * Builds the session and current-service qualifier for log lines from the thread-local context. It
 * also writes debug values passed through computeLogMessage with a limit of 300, only when the
 * service's log has debug enabled.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXService;

/**
 * Builds the prefix of the runtime's log lines (session id and the service being run) and
 * logs values in a bounded length.
 */
public final class LogHelper {

	private LogHelper() {
	}

	/**
	 * @return "[sessionId]" or "[sessionId][serviceId]", "" when no session is known
	 */
	public static String getQualifier() {
		StringBuffer sb = new StringBuffer();
		String sessionId = ThreadLocalContext.getSessionId();
		if (sessionId != null) {
			sb.append('[').append(sessionId).append(']');
		}
		String service = ThreadLocalContext.currentService();
		if (service != null) {
			sb.append('[').append(service).append(']');
		}
		return sb.toString();
	}

	public static void logDebug(String prefix, Object value, RTXService service) {
		// The check comes first, so the value is not formatted at all when debug logging is off.
		if (service.getLog().isDebugEnabled()) {
			service.logDebug(prefix + AbstractService.computeLogMessage(value, 300));
		}
	}
}
