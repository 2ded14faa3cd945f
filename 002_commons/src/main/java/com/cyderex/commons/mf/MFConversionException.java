/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package com.cyderex.commons.mf;

public class MFConversionException extends Exception {
	private static final long serialVersionUID = 1L;

	public MFConversionException() {
		super();
	}

	public MFConversionException(String message) {
		super(message);
	}

	public MFConversionException(Throwable cause) {
		super(cause);
	}

	public MFConversionException(String message, Throwable cause) {
		super(message, cause);
	}

}
