/*
 * A checked exception with the four usual constructors. Callers must handle or declare it, and the
 * cause forms keep the error underneath.
 */
package com.cyderex.commons.mf;

/**
 * An error of the model framework (reading, converting, binding or writing a model).
 */
public class MFException extends Exception {

	private static final long serialVersionUID = 1L;

	public MFException() {
		super();
	}

	public MFException(String message) {
		super(message);
	}

	public MFException(Throwable cause) {
		super(cause);
	}

	public MFException(String message, Throwable cause) {
		super(message, cause);
	}
}
