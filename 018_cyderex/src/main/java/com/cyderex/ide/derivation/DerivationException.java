/*
 * Checked exception for a derivation query or expression that cannot be read.
 */
package com.cyderex.ide.derivation;

/**
 * A derivation query that cannot be read.
 */
public class DerivationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DerivationException(String message) {
		super(message);
	}
}
