/*
 * Tracks which node declares each token and which nodes reference it, within one scope of a tree
 * of scopes whose lookups fall back to the parent. Declarations live in per-type maps of Info
 * records. A reference is stored on the Info of the nearest binding that declares the token, keyed
 * by the binding it was added through. A token may be declared only once along any root-to-leaf
 * path: declare checks the ancestors itself, and acceptDeclaration checks the descendants. Two
 * caches, the own-token snapshot and the per-type matchers, are reset whenever the declarations
 * they cover change.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Node;

final class TokensBinding {

  /**
   * Only a sizing hint for the two per-type maps.
   */
  private static final int EXPECTED_TYPES_COUNT = 5;

  /**
   * Per-token record kept by the declaring binding; referants is keyed by the originating binding,
   * so a token declared here can collect references added through any descendant.
   */
  private static final class Info {

    final Node declarer;
    /**
     * Stays null until the first reference is added, and is not reset to null once emptied.
     */
    SetMultimap<TokensBinding, Node> referants = null;

    Info(Node declarer) {
      assert declarer != null;
      this.declarer = declarer;
    }
  }

  private final TokensBinding parent;
  private final List<TokensBinding> children =
      Lists.newArrayList();

  private final Map<TokenType, Map<Token, Info>> infosByType =
      Maps.newHashMapWithExpectedSize(EXPECTED_TYPES_COUNT);
  private final Map<TokenType, TokenMatcher> matchersByType =
      Maps.newHashMapWithExpectedSize(EXPECTED_TYPES_COUNT);

  /**
   * Immutable snapshot across all types; null means stale, and getOwnDeclaredTokens rebuilds it.
   */
  private Set<Token> ownDeclaredTokens = null;
  private int declarationsCount = 0;
  /**
   * Incremented on the binding that holds the Info, so it counts references to this binding's
   * tokens from any binding.
   */
  private int referencesCount = 0;

  TokensBinding() {
    this.parent = null;
  }

  /**
   * Registers itself in the parent's children list so that acceptDeclaration can reach it later.
   */
  TokensBinding(TokensBinding parent) {
    Preconditions.checkNotNull(parent);
    this.parent = parent;
    this.parent.children.add(this);
  }

  TokensBinding getParent() {
    return parent;
  }

  Collection<TokensBinding> getChildren() {
    return Collections.unmodifiableList(children);
  }

  /**
   * Returns true for a new declaration and false when the same node (compared by identity)
   * declares it again; throws IllegalStateException if an ancestor, another node here, or any
   * descendant already declares it.
   */
  boolean declare(Token token, Node declarer) {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(declarer);
    Preconditions.checkState(parent == null || !parent.isDeclared(token),
        "Token %s already declared in parent binding", token);
    Map<Token, Info> infos = getInfos(token.getType());
    Info oldInfo = infos.get(token);
    if (oldInfo != null) {
      Preconditions.checkState(oldInfo.declarer == declarer, "Token %s already declared by %s",
          token, oldInfo.declarer);
      return false;
    } else {
      // Runs before the put, so a conflict found in a descendant throws while this binding's maps
      // are still unchanged; it also drops the cached matchers for this type throughout the
      // subtree.
      acceptDeclaration(token, true);
      infos.put(token, new Info(declarer));
      ownDeclaredTokens = null;
      ++declarationsCount;
      trace("Declared %s by %s", token, declarer);
      return true;
    }
  }

  /**
   * Only looks in this binding, so a token declared by an ancestor yields false; throws while any
   * binding still holds a reference to it.
   */
  boolean undeclare(Token token) {
    Preconditions.checkNotNull(token);
    Map<Token, Info> infos = getInfos(token.getType());
    Info info = infos.get(token);
    if (info != null) {
      Preconditions.checkState(info.referants == null || info.referants.isEmpty(),
          "Token %s is still referenced by %s", token,
          info.referants != null ? info.referants.values() : null);
      infos.remove(token);
      ownDeclaredTokens = null;
      --declarationsCount;
      trace("Undeclared %s", token);
      return true;
    } else {
      return false;
    }
  }

  boolean isDeclared(Token token) {
    Preconditions.checkNotNull(token);
    if (getInfos(token.getType()).containsKey(token)) {
      return true;
    } else if (parent != null) {
      return parent.isDeclared(token);
    } else {
      return false;
    }
  }

  boolean isOwnDeclared(Token token) {
    Preconditions.checkNotNull(token);
    return getInfos(token.getType()).containsKey(token);
  }

  /**
   * The parent's result and the own set are both immutable snapshots, so the union does not
   * reflect declarations made after the call.
   */
  Set<Token> getDeclaredTokens() {
    Set<Token> ownDeclaredTokens = getOwnDeclaredTokens();
    if (parent == null) {
      return ownDeclaredTokens;
    } else {
      return Sets.union(parent.getDeclaredTokens(), ownDeclaredTokens);
    }
  }

  private Set<Token> getOwnDeclaredTokens() {
    if (ownDeclaredTokens == null) {
      ImmutableSet.Builder<Token> builder = ImmutableSet.builder();
      for (Map<Token, Info> infos : infosByType.values()) {
        builder.addAll(infos.keySet());
      }
      ownDeclaredTokens = builder.build();
    }
    return ownDeclaredTokens;
  }

  /**
   * Unlike the untyped variant, this unions live unmodifiable key-set views, except that a type
   * with no map yet gives an empty immutable set that stays empty.
   */
  Set<Token> getDeclaredTokens(TokenType type) {
    Set<Token> ownDeclaredTokens = getOwnDeclaredTokens(type);
    if (parent == null) {
      return ownDeclaredTokens;
    } else {
      return Sets.union(parent.getDeclaredTokens(type), ownDeclaredTokens);
    }
  }

  private Set<Token> getOwnDeclaredTokens(TokenType type) {
    Preconditions.checkNotNull(type);
    Map<Token, Info> infos = infosByType.get(type);
    if (infos != null) {
      return Collections.unmodifiableSet(infos.keySet());
    } else {
      return ImmutableSet.of();
    }
  }

  /**
   * Cached per type until acceptDeclaration removes it, which happens when a token of that type is
   * declared here or in an ancestor; the predicate is tested against this binding's full chain
   * through isDeclared.
   */
  TokenMatcher getDeclaredTokensMatcher(TokenType type) {
    Preconditions.checkNotNull(type);
    TokenMatcher matcher = matchersByType.get(type);
    if (matcher == null) {
      matchersByType.put(type,
          matcher =
              new TokenMatcher(getDeclaredTokens(type),
                  new Predicate<Token>() {
                    @Override
                    public boolean apply(Token input) {
                      return TokensBinding.this.isDeclared(input);
                    }
                  }));
    }
    return matcher;
  }

  /**
   * Walks up to the nearest declaring binding; throws IllegalArgumentException if the token is not
   * declared anywhere on the chain.
   */
  Node getDeclarer(Token token) {
    Preconditions.checkNotNull(token);
    Info info = getInfos(token.getType()).get(token);
    if (info != null) {
      return info.declarer;
    } else if (parent != null) {
      return parent.getDeclarer(token);
    } else {
      throw new IllegalArgumentException(String.format("Token %s not declared", token));
    }
  }

  /**
   * The reference is tagged with this binding, even when an ancestor stores it.
   */
  boolean addReference(Token token, Node referant) {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(referant);
    return addReference(this, token, referant);
  }

  private boolean addReference(TokensBinding referenceBinding, Token token, Node referant) {
    assert referenceBinding != null;
    assert token != null;
    assert referant != null;
    Info info = getInfos(token.getType()).get(token);
    if (info != null) {
      if (info.referants == null) {
        // Values per key are estimated as the average references per declaration, e.g. 10
        // references over 4 declarations gives 2 by integer division; declarationsCount is at
        // least 1 here because an Info exists.
        info.referants =
            HashMultimap.<TokensBinding, Node>create(2, referencesCount / declarationsCount);
      }
      // put returns false for an existing binding and node pair, so duplicates are neither counted
      // nor traced.
      if (info.referants.put(referenceBinding, referant)) {
        ++referencesCount;
        trace("Added reference to %s by %s", token, referant);
        return true;
      } else {
        return false;
      }
    } else if (parent != null) {
      return parent.addReference(referenceBinding, token, referant);
    } else {
      throw new IllegalArgumentException(String.format("Token %s not declared", token));
    }
  }

  /**
   * Removes only the pair recorded through this binding; the same node referencing through another
   * binding stays in place.
   */
  boolean removeReference(Token token, Node referant) {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(referant);
    return removeReference(this, token, referant);
  }

  private boolean removeReference(TokensBinding referenceBinding, Token token, Node referant) {
    assert referenceBinding != null;
    assert token != null;
    assert referant != null;
    Info info = getInfos(token.getType()).get(token);
    if (info != null) {
      if (info.referants != null && info.referants.remove(referenceBinding, referant)) {
        --referencesCount;
        trace("Removed reference to %s by %s", token, referant);
        return true;
      } else {
        return false;
      }
    } else if (parent != null) {
      return parent.removeReference(referenceBinding, token, referant);
    } else {
      throw new IllegalArgumentException(String.format("Token %s not declared", token));
    }
  }

  /**
   * True if any binding at all references the token; throws if it is undeclared along the chain.
   */
  boolean isReferenced(Token token) {
    Preconditions.checkNotNull(token);
    Info info = getInfos(token.getType()).get(token);
    if (info != null) {
      if (info.referants != null && !info.referants.isEmpty()) {
        return true;
      } else {
        return false;
      }
    } else if (parent != null) {
      return parent.isReferenced(token);
    } else {
      throw new IllegalArgumentException(String.format("Token %s not declared", token));
    }
  }

  /**
   * The null binding selects references from every binding and returns them as an immutable copy.
   */
  Set<Node> getReferants(Token token) {
    Preconditions.checkNotNull(token);
    return getOwnReferants(null, token);
  }

  /**
   * Limited to references added through this binding and returned as an unmodifiable live view of
   * the multimap entry.
   */
  Set<Node> getOwnReferants(Token token) {
    Preconditions.checkNotNull(token);
    return getOwnReferants(this, token);
  }

  private Set<Node> getOwnReferants(TokensBinding referenceBinding, Token token) {
    assert token != null;
    Info info = getInfos(token.getType()).get(token);
    if (info != null) {
      if (info.referants != null) {
        if (referenceBinding != null) {
          return Collections.unmodifiableSet(info.referants.get(referenceBinding));
        } else {
          return ImmutableSet.copyOf(info.referants.values());
        }
      } else {
        return ImmutableSet.of();
      }
    } else if (parent != null) {
      return parent.getOwnReferants(referenceBinding, token);
    } else {
      throw new IllegalArgumentException(String.format("Token %s not declared", token));
    }
  }

  /**
   * Creates an empty map for a type the first time it is seen, so even read-only queries add
   * entries to infosByType.
   */
  private Map<Token, Info> getInfos(TokenType type) {
    assert type != null;
    Map<Token, Info> infos = infosByType.get(type);
    if (infos == null) {
      infosByType.put(type, infos = Maps.<Token, Info>newHashMap());
    }
    return infos;
  }

  /**
   * The own flag is true only for the declaring binding, whose conflicts declare has already
   * checked; each descendant fails if it owns the token. Every visited binding then drops its
   * matcher, because its visible set of that type has changed.
   */
  private void acceptDeclaration(Token token, boolean own) {
    Preconditions.checkState(own || !isOwnDeclared(token),
        "Token %s already declared in child binding", token);
    for (TokensBinding child : children) {
      child.acceptDeclaration(token, false);
    }

    matchersByType.remove(token.getType());
  }

  /**
   * The identity hash tells apart trace lines from different bindings.
   */
  private void trace(String message, Object... args) {
    Transformer.trace(new StringBuilder("Binding ").append(System.identityHashCode(this))
        .append(" - ").append(message).toString(), args);
  }

  @Override
  public String toString() {
    return String.format("%d declarations, %d references", declarationsCount, referencesCount);
  }
}
