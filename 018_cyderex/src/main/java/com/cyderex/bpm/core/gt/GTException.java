/*
 * Checked exception with a message and an optional cause, thrown by GTHelper and GTPersister.
 */
package com.cyderex.bpm.core.gt;

/**
 * A global task file that cannot be read or written.
 */
public class GTException extends Exception {

	private static final long serialVersionUID = 1L;

	public GTException(String message, Throwable cause) {
		super(message, cause);
	}
}
