/*
 * A checked exception for a conversion that failed; the two-argument constructor keeps the
 * underlying failure as its cause.
 */
package com.cyderex.commons.transform;

/**
 * Thrown when a parameter value cannot be converted to the type declared for it.
 */
public class ConvertException extends Exception {

	private static final long serialVersionUID = 2416047386356870427L;

	public ConvertException(String message) {
		super(message);
	}

	public ConvertException(String message, Throwable cause) {
		super(message, cause);
	}
}
