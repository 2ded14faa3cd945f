/*
 * A checked exception carrying only a message, so callers of a transformation must catch or
 * declare it.
 */
package com.cyderex.commons.dom4j.transform;

/**
 * The input document of a transformation breaks its token rules, e.g. a token declared twice or
 * referenced but never declared.
 */
public class InvalidInputException extends Exception {

	private static final long serialVersionUID = -3528950622791393617L;

	public InvalidInputException(String message) {
		super(message);
	}

}
