/*
 * Checked exception for unreadable or unwritable signal files, duplicate signal uuids and
 * parameter lists that belong to another signal.
 */
package com.cyderex.bpm.core.signal;

/**
 * A signal file that cannot be read or written.
 */
public class SignalException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignalException(String message, Throwable cause) {
		super(message, cause);
	}
}
