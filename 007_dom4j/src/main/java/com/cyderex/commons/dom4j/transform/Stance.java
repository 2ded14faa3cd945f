package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Represents the stance of a {@link NodeContext node context}, i.e.
 * <ul>
 * <li>The token declared by this node, if any.</li>
 * <li>The declaration scope, i.e. the scope containing the token declaration.</li>
 * <li>The tokens referenced by this node.</li>
 * </ul>
 */
final class Stance {

  private final boolean first;

  private final Token declaration;

  private final Scope declarationScope;

  private final Set<Token> references;

  /**
   * Constructor.
   *
   * @param first
   *          whether this is the first stance of a context.
   * @param declaration
   *          the node declaration (may be <code>null</code>).
   * @param declarationScope
   *          declaration scope (must not be <code>null</code>).
   * @param references
   *          the node references.
   */
  Stance(boolean first, Token declaration, Scope declarationScope, Set<Token> references) {
    this.first = first;
    this.declaration = declaration;
    // The scope is required, so toString can append it without a check. References are copied into
    // an immutable set, so the caller's set can change later without affecting this stance; a null
    // set throws.
    this.declarationScope = Preconditions.checkNotNull(declarationScope);
    this.references = ImmutableSet.copyOf(references);
  }

  /**
   * Checks whether this is the first stance of a context.
   *
   * @return <code>true</code> if this stance is the first stance, <code>false</code> otherwise.
   */
  boolean isFirst() {
    return first;
  }

  /**
   * Returns the token(s) declared by this node, if any.
   *
   * @return the token(s) declared by this node or <code>null</code> if the node does not declare any
   *         token.
   */
  Token getDeclaration() {
    return declaration;
  }

  /**
   * Gets declaration scope, i.e. the scope of the declared token, if any.
   *
   * @return the declaration scope.
   * @see NodeContext#getDeclarationScope()
   */
  Scope getDeclarationScope() {
    return declarationScope;
  }

  /**
   * Returns the tokens referenced by this node.
   *
   * @return the tokens referenced by this node (possibly an empty set).
   */
  Set<Token> getReferences() {
    return references;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Stance)) {
      return false;
    } else {
      Stance that = (Stance) obj;
      // Scopes are compared by identity, while declarations and references use equals.
      if (first != that.first || declarationScope != that.declarationScope
          || !Objects.equal(declaration, that.declaration) ||
          !references.equals(that.references)) {
        return false;
      } else {
        return true;
      }
    }
  }

  @Override
  public int hashCode() {
    // Only the declaration is hashed. This stays consistent with equals, but stances that differ
    // only in references, scope or first share a hash.
    return Objects.hashCode(declaration);
  }

  @Override
  public String toString() {
    if (declaration == null && references.isEmpty()) {
      if (first) {
        return "<free> (first)";
      } else {
        return "<free>";
      }
    }
    StringBuilder s = new StringBuilder();
    if (declaration != null) {
      s.append("Declares ");
      s.append(declaration);
      s.append(" in ");
      s.append(declarationScope);
    }
    // references is never null here, so the references part is always appended, even when empty:
    // "Declares T in S, References []".
    if (references != null) {
      if (declaration != null) {
        s.append(", ");
      }
      s.append("References ");
      s.append(references);
    }
    if (first) {
      s.append(" (first)");
    }
    return s.toString();
  }

}
