/*
 * Replaces every computeTargetSpan overload of RelocationMap with a pin-free mapping, so each
 * source position lands on itself and a span runs from that position to one shifted right by the
 * given number of columns. Positions built from bare line and column numbers carry count -1,
 * meaning the character count is unknown.
 */
package com.cyderex.commons.transform;

class IdentityRelocationMap extends RelocationMap {

  public Span computeTargetSpan(int line) {
    // Length 0 gives a span whose start equals its end, which Span treats as a whole line.
    return computeTargetSpan(line, 0, 0);
  }

  public Span computeTargetSpan(int line, int column) {
    return computeTargetSpan(line, column, 0);
  }

  public Span computeTargetSpan(Position source) {
    return computeTargetSpan(source, 0);
  }

  public Span computeTargetSpan(int line, int column, int length) {
    return computeTargetSpan(new Position(-1, line, column), length);
  }

  public Span computeTargetSpan(Position source, int length) {
    return new Span(source, source.offset(length));
  }

  public Span computeTargetSpan(int lineStart, int columnStart, int lineEnd, int columnEnd) {
    return computeTargetSpan(new Position(-1, lineStart, columnStart), new Position(-1, lineEnd, columnEnd));
  }

  public Span computeTargetSpan(Position sourceStart, Position sourceEnd) {
    Span s0 = computeTargetSpan(sourceStart);
    Span s1 = computeTargetSpan(sourceEnd);
    return new Span(s0.getStart(), s1.getEnd());
  }

  public Span computeTargetSpan(Span sourceSpan) {
    return computeTargetSpan(sourceSpan.getStart(), sourceSpan.getEnd());
  }

}
