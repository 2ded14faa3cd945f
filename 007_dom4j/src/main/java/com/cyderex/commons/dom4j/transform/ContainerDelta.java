package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Wrapper to TokenDelta adding ability to nest multiple descending changes from
 * tokens of different types.
 */
final class ContainerDelta {
	/**
	 * In an unaligned delta, the new declarations and token delta are null, and the getters below
	 * refuse them.
	 */
	private final Map<String, Token> oldDeclarations;
	private final Map<String, Token> newDeclarations;
	private final TokenDelta tokenDelta;

	/** Creates a unaligned delta with given old declarations. */
	ContainerDelta(Map<String, Token> oldDeclarations) {
		// ImmutableMap.copyOf takes a snapshot and rejects null keys or values.
		this.oldDeclarations = ImmutableMap.copyOf(oldDeclarations);
		this.newDeclarations = null;
		this.tokenDelta = null;
	}

	/**
	 * Creates a fully aligned delta with given old and new declarations and
	 * token delta.
	 */
	private ContainerDelta(Map<String, Token> oldDeclarations,
			Map<String, Token> newDeclarations, TokenDelta tokenDelta) {
		// Maps are stored as given. nest passes filtered views of the caller's maps here, not
		// copies.
		this.oldDeclarations = oldDeclarations;
		this.newDeclarations = newDeclarations;
		this.tokenDelta = tokenDelta;
	}

	/** Gets the old token-by-name map. */
	Map<String, Token> getOldDeclarations() {
		return oldDeclarations;
	}

	/**
	 * Gets the aligned new token-by-name map.
	 * 
	 * @throws IllegalStateException
	 *             if not {@link #align(Map) aligned}
	 */
	Map<String, Token> getNewDeclarations() {
		Preconditions.checkState(newDeclarations != null, "Not aligned with new declarations");
		return newDeclarations;
	}

	/**
	 * Tells whether this change delta has news since old declarations.
	 * 
	 * @throws IllegalStateException
	 *             if not {@link #align(Map) aligned}
	 */
	boolean isEmpty() {
		Preconditions.checkState(tokenDelta != null, "Not aligned with new declarations");
		return tokenDelta.isEmpty();
	}

	/**
	 * Gets the token delta for this scoped implication.
	 * 
	 * @throws IllegalStateException
	 *             if not {@link #align(Map) aligned}
	 */
	TokenDelta getTokenDelta() {
		Preconditions.checkState(tokenDelta != null, "Not aligned with new declarations");
		return tokenDelta;
	}

	@Override
	public String toString() {
		return tokenDelta != null ? tokenDelta.toString() : "<not aligned>";
	}

	/** Creates a fully aligned scoped delta with new declarations. */
	ContainerDelta align(Map<String, Token> newDeclarations) {
		// The difference is computed from the caller's map before it is copied.
		TokenDelta tokenDelta = TokenDeltas.forDifferences(oldDeclarations,
				newDeclarations);
		newDeclarations = ImmutableMap.copyOf(newDeclarations);
		return new ContainerDelta(oldDeclarations, newDeclarations, tokenDelta);
	}

	/** Creates a unaligned delta with same old declarations. */
	ContainerDelta unalign() {
		// Keeps the old declarations and drops the new ones and the delta.
		return new ContainerDelta(oldDeclarations);
	}

	/**
	 * Creates a new scoped delta containing this one with an aligned sub-delta
	 * computed out of new and old maps of declarations.
	 */
	ContainerDelta nest(Map<String, Token> oldDeclarations,
			Map<String, Token> newDeclarations) {
		Preconditions.checkState(this.tokenDelta != null, "Not aligned with new declarations");

		// Quick exit: nothing to nest
		if (oldDeclarations.isEmpty() && newDeclarations.isEmpty()) {
			// Returns this same instance, not a copy.
			return this;
		}

		// Predicate used to consider all tokens of known types
		final Predicate<Token> matchingTypePredicate = new Predicate<Token>() {
			@Override
			public boolean apply(Token token) {
				// Refers to this instance's field. The local of the same name below is declared
				// later.
				return tokenDelta.getTypes().contains(token.getType());
			}
		};

		// Limit input to declarations of known types

		oldDeclarations = Maps.filterValues(oldDeclarations,
				matchingTypePredicate);
		newDeclarations = Maps.filterValues(newDeclarations,
				matchingTypePredicate);

		// After token type filtering, if no declarations are present of the
		// considered types drop
		if (oldDeclarations.isEmpty() && newDeclarations.isEmpty()) {
			return this;
		}

		// Create a nested delta for passed token maps, falling back to this
		// delta's maps where empty
		Map<String, Token> oldInner = oldDeclarations.isEmpty() ? this.oldDeclarations
				: oldDeclarations;
		Map<String, Token> newInner = newDeclarations.isEmpty() ? this.newDeclarations
				: newDeclarations;
		TokenDelta tokenDelta = TokenDeltas.forDifferences(oldInner, newInner);

		// Create the scoped delta
		return new ContainerDelta(oldInner, newInner, tokenDelta);
	}
}
