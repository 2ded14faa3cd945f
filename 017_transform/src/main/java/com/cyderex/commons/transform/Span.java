/*
 * Immutable pair of start and end positions. Length comes from the character counts when both are
 * known, otherwise from the columns when both ends share a line, otherwise it is -1. A span whose
 * ends are equal is read as covering a whole line, which changes how toUserFriendlyStartString
 * reports it.
 */
package com.cyderex.commons.transform;

import com.google.common.base.Preconditions;

public final class Span {

  private final Position start;

  private final Position end;

  public Span(Position start, int length) {
    // A negative length is clamped to 0, giving an empty span that isEntireLine then reports as a
    // whole line.
    this(start, start.offset(Math.max(0, length)));
  }

  public Span(Position start, Position end) {
    this.start = Preconditions.checkNotNull(start);
    this.end = Preconditions.checkNotNull(end);
  }

  public Position getStart() {
    return start;
  }

  public Position getEnd() {
    return end;
  }

  public int getLine() {
    return start.getLine();
  }

  public int getLength() {
    if (start.getCount() > -1 && end.getCount() > -1) {
      return end.getCount() - start.getCount();
    } else {
      // Example: (-1=3,4) to (-1=3,9) gives 5, while unknown counts on different lines give -1.
      return (start.getLine() == end.getLine()) ? (end.getColumn() - start
        .getColumn()) : -1;
    }
  }

  public boolean isEntireLine() {
    return start.equals(end);
  }

  public String toString() {
    return new StringBuilder(start.toString()).append("-").append(
      end.toString()).toString();
  }

  public String toUserFriendlyStartString() {
    if (isEntireLine()) {
      return new StringBuilder("line ").append(
        Integer.toString(start.getLine() + 1)).toString();
    } else {
      return start.toUserFriendlyString();
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof Span) {
      Span s = (Span) obj;
      if (start.equals(s.start) && end.equals(s.end)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return start.hashCode() ^ end.hashCode();
  }

}
