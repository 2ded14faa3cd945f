package com.cyderex.commons.dom4j.transform;

import java.util.Map;
import java.util.Set;

/**
 * A token delta presents differences between a set of tokens and an updated set of tokens by
 * relying on indicating:
 * <ul>
 * <li>The removed tokens.</li>
 * <li>The added tokens.</li>
 * <li>The replacement values for all changed tokens.</li>
 * </ul>
 */
public interface TokenDelta {

  /**
   * Checks whether this delta describes actual differences or not.
   *
   * @return <code>true</code> if there is no actual difference, <code>false</code> otherwise.
   */
  boolean isEmpty();

  /**
   * Returns the set of token types involved by the delta, i.e. the types of the added, removed and
   * changed tokens.
   *
   * @return the set of token types.
   */
  Set<TokenType> getTypes();

  /**
   * Returns the added tokens.
   *
   * @return the added tokens.
   */
  Set<Token> getAdded();

  /**
   * Returns the removed tokens.
   *
   * @return the removed tokens.
   */
  Set<Token> getRemoved();

  /**
   * Returns a map from each changed token to its replacement value.
   *
   * @return the changed tokens.
   */
  Map<Token, String> getChanged();

}
