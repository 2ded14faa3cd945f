package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/**
 * An exception which is thrown when a token is declared multiple times.
 * 
 */
public class RedeclaredTokenException extends InvalidInputException {

	/** The serial version UID. */
	private static final long serialVersionUID = 2645557495196000345L;

	/**
	 * The token which is declared multiple times.
	 */
	private final Token token;

	/**
	 * The node which redeclares the token.
	 */
	private final Node declarer;

	/**
	 * Creates an exception which reports that a node declares an already
	 * declared token.
	 * 
	 * @param token
	 *            The token which is declared multiple times.
	 * @param declarer
	 *            The last declarer node.
	 */
	public RedeclaredTokenException(Token token, Node declarer) {
		// The message uses the token's string form, for example "Token T is declared multiple
		// times".
		super(String.format("Token %s is declared multiple times", token));
		this.token = token;
		// This is the later declarer that found the token already declared.
		this.declarer = declarer;
	}

	/**
	 * Returns the token which is declared multiple times.
	 * 
	 * @return The token which is declared multiple times.
	 */
	public Token getToken() {
		return this.token;
	}

	/**
	 * Returns the node which redeclares the token.
	 * 
	 * @return The node which redeclares the token.
	 */
	public Node getDeclarer() {
		return this.declarer;
	}

}
