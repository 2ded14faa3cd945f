/*
 * Accumulates the difference between a node's old stance and its latest new stance, and lets
 * callers take the declaration part and the references part separately. Each collect call hands
 * out its part and then sets the new side equal to the old one, so the same change is not reported
 * twice. Once both parts are taken, the diff is empty. includeNewStance replaces the new side and
 * makes the diff non-empty again, while the old side stays fixed.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Objects;

import java.util.Set;

/**
 * Represents diff between two node stances.
 */
final class StanceDiff {

  private boolean first;

  private Token oldDeclaration;

  private Set<Token> oldReferences;

  private Token newDeclaration;

  private Set<Token> newReferences;

  private boolean empty = false;

  StanceDiff(Stance oldStance, Stance newStance) {
    this.first = oldStance.isFirst();
    this.oldDeclaration = oldStance.getDeclaration();
    this.oldReferences = oldStance.getReferences();
    includeNewStance(newStance);
  }

  void includeNewStance(Stance newStance) {
    this.newDeclaration = newStance.getDeclaration();
    this.newReferences = newStance.getReferences();
    // A newly included stance can bring changes back even after both parts were collected.
    this.empty = false;
  }

  boolean isFirst() {
    return first;
  }

  TokenDelta collectDeclarationDelta() {
    TokenDelta delta = TokenDeltas.forDifference(oldDeclaration, newDeclaration);
    // Consumes the declaration change; if the references already match, nothing remains.
    newDeclaration = oldDeclaration;
    if (Objects.equal(oldReferences, newReferences)) {
      empty = true;
    }
    return delta;
  }

  Utils.Diff<Token> collectReferencesDiff() {
    Utils.Diff<Token> refDiff = Utils.diff(oldReferences, newReferences);
    newReferences = oldReferences;
    if (Objects.equal(oldDeclaration, newDeclaration)) {
      empty = true;
    }
    return refDiff;
  }

  boolean isEmpty() {
    return empty;
  }

  @Override
  public String toString() {
    return toStanceString(oldDeclaration, oldReferences) + " -> " +
        toStanceString(newDeclaration, newReferences) + (first ? " (first)" : "");
  }

  private static String toStanceString(Token declaration, Set<Token> references) {
    if (declaration == null && references.isEmpty()) {
      return "<free>";
    }
    StringBuilder s = new StringBuilder();
    if (declaration != null) {
      s.append("Declares ");
      s.append(declaration);
    }
    if (references != null) {
      if (declaration != null) {
        s.append(", ");
      }
      s.append("References ");
      s.append(references);
    }
    return s.toString();
  }

}
