/*
 * Carries a conversion failure with its cause, so callers can stop without recording the error a
 * second time.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

/**
 * A value that could not be read as its type; the error is already recorded on the field.
 */
public class TypeValidationException extends RTXException {

	private static final long serialVersionUID = 1L;

	public TypeValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
