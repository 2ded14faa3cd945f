package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/**
 * Signals an undeclared {@linkplain Token token} for documents managed by a
 * {@link Transformer}.
 */
public class UndeclaredTokenException extends InvalidInputException {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 2876510780240362883L;

	private final Token token;
	private final Node referant;

	/**
	 * Instantiates a new exception for an unknown reference to a token.
	 * 
	 * @param token
	 *          the unknown token
	 * @param referant
	 *          the node holding the reference
	 */
	public UndeclaredTokenException(Token token, Node referant) {
		// The message relies on the token's toString. Neither argument is checked, so either
		// getter may return null.
		super(String.format("Referenced token %s is not declared", token));

		this.token = token;
		this.referant = referant;
	}

	/**
	 * Returns the unknown token reference.
	 * 
	 * @return the token
	 */
	public Token getToken() {
		return this.token;
	}

	/**
	 * Returns the node which carries the reference for the unknown token.
	 * 
	 * @return the referant
	 */
	public Node getReferant() {
		return this.referant;
	}
}
