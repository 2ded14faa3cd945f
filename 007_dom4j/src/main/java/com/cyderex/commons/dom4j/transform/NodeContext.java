package com.cyderex.commons.dom4j.transform;

import java.util.Collection;

import org.dom4j.QName;

/**
 * An interface which provides access to the information associated to the
 * node being processed.
 * 
 */
public interface NodeContext extends NodeInfo {

	/**
	 * Returns the value of the contextual node.
	 * 
	 * @return The value of the contextual node.
	 */
	String getValue();

	/**
	 * Returns true if the contextual node has a parent.
	 * 
	 * @return True if the contextual node has a parent.
	 */
	boolean hasParent();

	/**
	 * Returns the node type of the parent of the contextual node.
	 * 
	 * @return The node type of the parent of the contextual node.
	 */
	short getParentType();

	/**
	 * Returns the qualified name of the parent of the contextual node.
	 * 
	 * @return The qualified name of the parent of the contextual node.
	 */
	QName getParentQName();

	/**
	 * Returns the tokens available to the contextual node.
	 * 
	 * @return The tokens available to the contextual node.
	 */
	Collection<Token> getAvailableTokens();

	/**
	 * Returns the tokens of the specified type available to the contextual
	 * node.
	 * 
	 * @param type
	 *            The type of the requested tokens.
	 * @return The tokens of the specified type available to the contextual
	 *         node.
	 */
	Collection<Token> getAvailableTokens(TokenType type);

	/**
	 * Searches for available tokens matching the specified value.
	 * 
	 * @param type
	 *            The type of the searched tokens.
	 * @param value
	 *            The value to search the tokens in.
	 * @return An iterable containing the matches of the available tokens,
	 *         each specifying also the matching range.
	 */
	Iterable<TokenMatch> findAvailableTokens(TokenType type, String value);

	/**
	 * A {@link TokenMatch} instance provides all the information about a found
	 * token.
	 * 
	 */
	interface TokenMatch {

		/**
		 * Returns the matching token.
		 * 
		 * @return The matching token.
		 */
		Token getToken();

		/**
		 * Returns the begin position of the matching token.
		 * 
		 * @return The begin position of the matching token.
		 */
		int getBeginIndex();

		/**
		 * Returns the end position of the matching token.
		 * 
		 * @return The end position of the matching token.
		 */
		int getEndIndex();

	}

}
