/*
 * Immutable value pairing a TokenType with a string. Both parts are checked for null when built,
 * so equals and hashCode can use them directly. changingValue gives a renamed copy of the same
 * type, and toString prints type:value.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * A value of a given {@link TokenType} that nodes declare and reference, e.g. the name of a
 * declared element that other nodes point at. Two tokens are equal when type and value are.
 */
public final class Token {

	private final TokenType type;

	private final String value;

	private Token(TokenType type, String value) {
		this.type = Preconditions.checkNotNull(type);
		this.value = Preconditions.checkNotNull(value);
	}

	public static Token of(TokenType type, String value) {
		return new Token(type, value);
	}

	/**
	 * The token of the same type as {@code token} with the value {@code newValue}.
	 */
	public static Token changingValue(Token token, String newValue) {
		// Keeps the type and swaps the value; a NAME token "order" becomes NAME "purchase".
		return new Token(token.type, newValue);
	}

	public TokenType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Token) {
			Token other = (Token) obj;
			return type.equals(other.type) && value.equals(other.value);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal tokens hash alike in sets and
		// map keys.
		return Objects.hashCode(type, value);
	}

	@Override
	public String toString() {
		return new StringBuilder().append(type).append(':').append(value).toString();
	}

}
