package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides utilities to create delta objects for a token set.
 */
public final class TokenDeltas {

  private TokenDeltas() {
  }

  public static Builder builder() {
    return new Builder();
  }

  private static enum SpecialTokenType implements TokenType {
    TYPE
  }

  /**
   * Sentinel for "absent" on either side of a transition, always compared by identity. Its private
   * type keeps it apart from real token types.
   */
  private static final Token NON_EXISTING = Token.of(SpecialTokenType.TYPE, "<non existing>");

  public static final class Builder {

    private static final Predicate<Token> IS_EXISTING_TOKEN = new Predicate<Token>() {
      @Override
      public boolean apply(Token input) {
        if (input != NON_EXISTING) {
          return true;
        }
        return false;
      }
    };

    private boolean keepIntermediate = false;

    /**
     * Maps each current token to the tokens it was before this builder's transitions. The
     * NON_EXISTING key collects removed originals. Tokens created inside the builder live in added
     * instead.
     */
    private SetMultimap<Token, Token> previous;

    private Set<Token> added;

    private Builder() {
    }

    public Builder keepIntermediate() {
      // Must run before any token is recorded, because recordTransition treats chains differently
      // depending on this flag.
      Preconditions.checkState(previous == null && added == null,
          "Cannot enable keeping intermediate tokens after specifying tokens");
      this.keepIntermediate = true;
      return this;
    }

    public Builder add(Token token) {
      Preconditions.checkNotNull(token);
      doAdd(token);
      return this;
    }

    public Builder remove(Token token) {
      Preconditions.checkNotNull(token);
      doRemove(token);
      return this;
    }

    public Builder change(Token token, Token newToken) {
      Preconditions.checkNotNull(token);
      Preconditions.checkNotNull(newToken);
      Preconditions.checkArgument(token.getType().equals(newToken.getType()),
          "Tokens cannot change type");
      doChange(token, newToken);
      return this;
    }

    public Builder change(Token token, String newValue) {
      Preconditions.checkNotNull(token);
      Preconditions.checkNotNull(newValue);
      doChange(token, Token.changingValue(token, newValue));
      return this;
    }

    public Builder includeDifference(Token before, Token after) {
      // Two nulls record nothing. Unlike add, remove and change, this method accepts null for
      // absence.
      if (before != null && after != null) {
        Preconditions.checkArgument(before.getType().equals(after.getType()),
            "Tokens cannot change type");
        doChange(before, after);
      } else if (before != null) {
        doRemove(before);
      } else if (after != null) {
        doAdd(after);
      }
      return this;
    }

    public Builder includeDifferences(List<Token> before, List<Token> after) {
      Preconditions.checkNotNull(before);
      Preconditions.checkNotNull(after);
      Preconditions.checkArgument(before.size() == after.size(),
          "The lists of tokens must have the same length");
      // Pairs entries by position; a null entry means the token is absent on that side.
      for (int i = 0; i < before.size(); i++) {
        includeDifference(before.get(i), after.get(i));
      }
      return this;
    }

    public <K> Builder includeDifferences(Map<K, Token> before, Map<K, Token> after) {
      Preconditions.checkNotNull(before);
      Preconditions.checkNotNull(after);
      for (Map.Entry<K, Token> beforeEntry : before.entrySet()) {
        Token beforeToken = beforeEntry.getValue();
        // A key missing from after, or mapped to null, is a removal. For example, before {k1:A,
        // k2:B} and after {k2:C, k3:D} give: remove A, change B to C's value, add D.
        Token afterToken = after.get(beforeEntry.getKey());
        includeDifference(beforeToken, afterToken);
      }
      for (Token afterOnlyToken : Maps.filterKeys(after,
          Predicates.not(Predicates.in(before.keySet()))).values()) {
        includeDifference(null, afterOnlyToken);
      }
      return this;
    }

    public Builder include(TokenDelta delta) {
      Preconditions.checkNotNull(delta);
      // Replays additions, then removals, then changes, so each one chains onto earlier
      // transitions as usual.
      for (Token token : delta.getAdded()) {
        doAdd(token);
      }
      for (Token token : delta.getRemoved()) {
        doRemove(token);
      }
      for (Map.Entry<Token, String> change : delta.getChanged().entrySet()) {
        Token token = change.getKey();
        String newValue = change.getValue();
        doChange(token, Token.changingValue(token, newValue));
      }
      return this;
    }

    private void doAdd(Token token) {
      assert token != null;
      recordTransition(NON_EXISTING, token);
    }

    private void doRemove(Token token) {
      assert token != null;
      recordTransition(token, NON_EXISTING);
    }

    private void doChange(Token token, Token newToken) {
      assert token != null;
      assert newToken != null;
      assert token.getType().equals(newToken.getType());
      recordTransition(token, newToken);
    }

    /**
     * Folds chains of transitions. change(A,B) then change(B,C) gives previous {C->A}, meaning A
     * becomes C; with keepIntermediate it gives {C->A, C->B}. change(A,B) then remove(B) gives
     * {NON_EXISTING->A}, a removal of A.
     */
    private void recordTransition(Token token, Token newToken) {
      assert token != null;
      assert newToken != null;
      if (token == NON_EXISTING) {
        // just mark as added
        if (added == null) {
          added = Sets.newHashSet();
        }
        added.add(newToken);
      } else {
        // update previous
        boolean addedChanged = false;
        // A token added in this builder is retargeted rather than tracked as a change: add(A) then
        // change(A,B) yields the addition of B, and add(A) then remove(A) yields nothing. Unless
        // keepIntermediate is set, previous is left alone.
        if (added != null && added.remove(token)) {
          if (newToken != NON_EXISTING) {
            added.add(newToken);
          }
          addedChanged = true;
        }
        if (keepIntermediate || !addedChanged) {
          if (previous == null) {
            previous = HashMultimap.create();
          }
          Set<Token> oldPrevious = previous.removeAll(token);
          previous.putAll(newToken, oldPrevious);
          // Without keepIntermediate, only the first original of a chain is kept.
          if (keepIntermediate || oldPrevious.isEmpty()) {
            previous.put(newToken, token);
          }
          // Drops a self-mapping, so change(A,B) then change(B,A) leaves no entry and reports no
          // change.
          previous.remove(newToken, newToken);
        }
      }
    }

    public TokenDelta build() {
      boolean hasAdded = added != null && !added.isEmpty();
      boolean hasRemovedOrChanged = previous != null && !previous.isEmpty();
      if (!hasAdded && !hasRemovedOrChanged) {
        // absolutely no addition, removal or changes
        return EMPTY;
      }
      // Single entries get compact delta classes; everything else falls through to
      // RegularTokenDelta.
      if (hasAdded && !hasRemovedOrChanged && added.size() == 1) {
        // just an addition
        return new SingleAdditionDelta(Iterables.getOnlyElement(added));
      }
      if (hasRemovedOrChanged && !hasAdded && previous.size() == 1) {
        // only removal or change
        Map.Entry<Token, Token> entry = Iterables.getOnlyElement(previous.entries());
        // Transitions out of NON_EXISTING only ever go to added, so an original is never the
        // sentinel.
        assert entry.getValue() != NON_EXISTING;
        if (entry.getKey() != NON_EXISTING) {
          // The key is the current token and the value is the original one, so the change is
          // reported on the original with the current value.
          return new SingleChangeDelta(entry.getValue(), entry.getKey().getValue());
        } else {
          return new SingleRemovalDelta(entry.getValue());
        }
      }
      // regular token delta
      Set<Token> actualAdded;
      if (hasAdded) {
        actualAdded = added;
      } else {
        actualAdded = ImmutableSet.of();
      }
      Set<Token> actualRemoved;
      if (hasRemovedOrChanged && previous.containsKey(NON_EXISTING)) {
        // A live multimap view; the RegularTokenDelta constructor copies it.
        actualRemoved = previous.get(NON_EXISTING);
      } else {
        actualRemoved = ImmutableSet.of();
      }
      Map<Token, String> actualChanged;
      if (hasRemovedOrChanged) {
        ImmutableMap.Builder<Token, String> builder = ImmutableMap.builder();
        // Every non-sentinel key is a change. With keepIntermediate, each intermediate original is
        // also reported as changed to the key's value. The builder rejects duplicate keys, so the
        // same token must not be changed along two separate chains, as in change(A,B) plus
        // change(A,C).
        for (Map.Entry<Token, Token> previousEntry : Multimaps
            .filterKeys(previous, IS_EXISTING_TOKEN).entries()) {
          builder.put(previousEntry.getValue(), previousEntry.getKey().getValue());
        }
        actualChanged = builder.build();
      } else {
        actualChanged = ImmutableMap.of();
      }
      return new RegularTokenDelta(actualAdded, actualRemoved, actualChanged);
    }

  }

  /**
   * Convenience method that creates a token delta that indicates that the given token has been
   * added.
   *
   * @param token
   *          the added token.
   * @return a delta indicating the addition of the specified token.
   */
  public static TokenDelta forAdding(Token token) {
    Preconditions.checkNotNull(token);
    return new SingleAdditionDelta(token);
  }

  /**
   * Convenience method that creates a token delta that indicates that the given token has been
   * removed.
   *
   * @param token
   *          the removed token.
   * @return a delta indicating the removal of the specified token.
   */
  public static TokenDelta forRemoving(Token token) {
    Preconditions.checkNotNull(token);
    return new SingleRemovalDelta(token);
  }

  /**
   * Convenience method that creates a token delta that indicates that the given token has been
   * replaced by the specified new token.
   *
   * @param token
   *          the first token.
   * @param newToken
   *          the replacement token.
   * @return a delta indicating the replacement of the first specified token with the second.
   */
  public static TokenDelta forChanging(Token token, Token newToken) {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(newToken);
    Preconditions.checkArgument(token.getType().equals(newToken.getType()),
        "Tokens cannot change type");
    // Only the new token's value is kept, not the token itself.
    return new SingleChangeDelta(token, newToken.getValue());
  }

  /**
   * Convenience method that creates a token delta that represents a variation of the value for the
   * given token.
   *
   * @param token
   *          the old token.
   * @param newValue
   *          the replacement token value.
   * @return the configured token delta.
   */
  public static TokenDelta forChanging(Token token, String newValue) {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(newValue);
    return new SingleChangeDelta(token, newValue);
  }

  /**
   * Convenience method that creates a token delta for the difference of two tokens, one indicating
   * an addition, a removal, a replacement (change) or an invariance between them.
   *
   * @param before
   *          the first token.
   * @param after
   *          the second token.
   * @return a delta representing the difference between the two tokens.
   */
  public static TokenDelta forDifference(Token before, Token after) {
    if (before != null && after != null) {
      Preconditions.checkArgument(before.getType().equals(after.getType()),
          "Tokens cannot change type");
      // Two non-null tokens always yield a change delta, even when their values are equal, so the
      // result is empty only when both are null.
      return new SingleChangeDelta(before, after.getValue());
    } else if (before != null) {
      return new SingleRemovalDelta(before);
    } else if (after != null) {
      return new SingleAdditionDelta(after);
    }
    return EMPTY;
  }

  /**
   * Compares two lists of tokens to extract the differences (see
   * {@link #forDifference(Token, Token)}). This is a convenience method equivalent to:
   *
   * <pre>
   * TokenDeltas.builder().includeDifferences(before, after).build()
   * </pre>
   *
   * @param before
   *          the first list of tokens.
   * @param after
   *          the second list of tokens.
   * @return a delta representing the differences between the two lists of tokens.
   */
  public static TokenDelta forDifferences(List<Token> before, List<Token> after) {
    return builder().includeDifferences(before, after).build();
  }

  /**
   * Compares two maps of tokens by keys to extract the differences (see
   * {@link #forDifference(Token, Token)}).
   *
   * @param before
   *          the first map of tokens.
   * @param after
   *          the second map of tokens.
   * @return a delta representing the differences between the two maps by key.
   */
  public static <K> TokenDelta forDifferences(Map<K, Token> before, Map<K, Token> after) {
    return builder().includeDifferences(before, after).build();
  }

  private static final class RegularTokenDelta extends AbstractTokenDelta {

    private final Set<Token> added;

    private final Set<Token> removed;

    private final Map<Token, String> changed;

    /**
     * Computed lazily and cached without synchronization. Concurrent first calls may each build
     * the set, with equal results.
     */
    private Set<TokenType> types = null;

    private RegularTokenDelta(Collection<Token> added, Collection<Token> removed,
        Map<Token, String> changed) {
      this.added = ImmutableSet.copyOf(added);
      this.removed = ImmutableSet.copyOf(removed);
      this.changed = ImmutableMap.copyOf(changed);
    }

    @Override
    public Set<TokenType> getTypes() {
      if (types == null) {
        ImmutableSet.Builder<TokenType> builder = ImmutableSet.builder();
        for (Token token : added) {
          builder.add(token.getType());
        }
        for (Token token : removed) {
          builder.add(token.getType());
        }
        for (Token token : changed.keySet()) {
          builder.add(token.getType());
        }
        types = builder.build();
      }
      return types;
    }

    @Override
    public Set<Token> getAdded() {
      return added;
    }

    @Override
    public Set<Token> getRemoved() {
      return removed;
    }

    @Override
    public Map<Token, String> getChanged() {
      return changed;
    }

  }

  /**
   * Every accessor defaults to empty, and each subclass overrides exactly one of them. isEmpty is
   * always false.
   */
  private static abstract class AbstractSingleDelta extends AbstractTokenDelta {

    protected final Token token;

    protected AbstractSingleDelta(Token token) {
      assert token != null;
      this.token = token;
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

    @Override
    public Set<TokenType> getTypes() {
      return ImmutableSet.of(token.getType());
    }

    @Override
    public Set<Token> getAdded() {
      return ImmutableSet.of();
    }

    @Override
    public Set<Token> getRemoved() {
      return ImmutableSet.of();
    }

    @Override
    public Map<Token, String> getChanged() {
      return ImmutableMap.of();
    }

  }

  private static final class SingleAdditionDelta extends AbstractSingleDelta {

    private SingleAdditionDelta(Token token) {
      super(token);
    }

    @Override
    public Set<Token> getAdded() {
      return ImmutableSet.of(token);
    }

  }

  private static final class SingleRemovalDelta extends AbstractSingleDelta {

    private SingleRemovalDelta(Token token) {
      super(token);
    }

    @Override
    public Set<Token> getRemoved() {
      return ImmutableSet.of(token);
    }

  }

  private static final class SingleChangeDelta extends AbstractSingleDelta {

    private final String newValue;

    private SingleChangeDelta(Token token, String newValue) {
      super(token);
      assert newValue != null;
      this.newValue = newValue;
    }

    @Override
    public Map<Token, String> getChanged() {
      return ImmutableMap.of(token, newValue);
    }

  }

  private static final TokenDelta EMPTY = new EmptyTokenDelta();

  public static TokenDelta empty() {
    return EMPTY;
  }

  private static final class EmptyTokenDelta extends AbstractTokenDelta {

    @Override
    public boolean isEmpty() {
      return true;
    }

    @Override
    public Set<TokenType> getTypes() {
      return ImmutableSet.of();
    }

    @Override
    public Set<Token> getAdded() {
      return ImmutableSet.of();
    }

    @Override
    public Set<Token> getRemoved() {
      return ImmutableSet.of();
    }

    @Override
    public Map<Token, String> getChanged() {
      return ImmutableMap.of();
    }

  }

}
