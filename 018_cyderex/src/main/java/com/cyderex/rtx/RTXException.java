/*
 * Checked exception that can carry the service that raised it and a list of hints appended to its
 * message. addHint and setService return this, so they chain after new.
 */
package com.cyderex.rtx;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime's checked exception. It may name the service that raised it and carry hints
 * for the one who reads the log.
 */
public class RTXException extends Exception {

	private static final long serialVersionUID = 1L;

	private RTXService service;

	private final List hints = new ArrayList();

	public RTXException(String message) {
		super(message);
	}

	public RTXException(Throwable cause) {
		super(cause);
	}

	public RTXException(String message, Throwable cause) {
		super(message, cause);
	}

	public RTXException addHint(String hint) {
		hints.add(hint);
		return this;
	}

	public RTXService getService() {
		return service;
	}

	public RTXException setService(RTXService service) {
		this.service = service;
		return this;
	}

	public List getHints() {
		return hints;
	}

	public String getMessage() {
		String msg = super.getMessage();
		if (hints.isEmpty()) {
			return msg;
		}
		// String.valueOf turns a null message into "null"; e.g. message "Bad" with hints a and b
		// reads "Bad (hint: a) (hint: b)".
		StringBuffer sb = new StringBuffer(String.valueOf(msg));
		for (int i = 0; i < hints.size(); i++) {
			sb.append(" (hint: ").append(hints.get(i)).append(')');
		}
		return sb.toString();
	}
}
