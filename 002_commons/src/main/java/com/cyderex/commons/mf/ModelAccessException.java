/*
 * Unchecked, so the refusal passes through callers that do not declare it.
 */
package com.cyderex.commons.mf;

/**
 * Thrown when a model element may not be changed (see {@link IMFModelConverter#checkModifyAccess}).
 */
public class ModelAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ModelAccessException(String message) {
		super(message);
	}
}
