/*
 * Immutable text location made of a character count, where -1 means unknown, and a 0-based line
 * and column. Ordering uses only line and column, while equals and hashCode also compare the
 * count, so two positions can compare as 0 yet be unequal. add, subtract and offset move positions
 * by PositionDelta values or by columns, and the count becomes -1 once any operand's count is
 * unknown.
 */
package com.cyderex.commons.transform;

import com.google.common.base.Preconditions;

public final class Position implements Comparable<Position> {

  public static final Position HOME = new Position(0, 0, 0);

  private final int count;
  private final int line;
  private final int column;

  public Position(int count, int line, int column) {
    this.count = count;
    this.line = line;
    this.column = column;
  }

  public int getCount() {
    return count;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  @Override
  public int compareTo(Position o) {
    // A null argument sorts before every position.
    if (o != null) {
      if (line < o.line)
        return -1;
      else if (line > o.line)
        return 1;
      else if (column < o.column)
        return -1;
      else if (column > o.column)
        return 1;
      else
        return 0;
    } else {
      return 1;
    }
  }

  public Position add(PositionDelta delta) {
    int newCount =
            count >= 0 && delta.getCharacters() >= 0
                ? count + delta.getCharacters()
                : -1;
    // A delta within one line adds columns; one that crosses lines takes its column as absolute on
    // the new line: (10=2,5) plus <4|0,3> gives (14=2,8), while plus <4|1,3> gives (14=3,3).
    if (delta.getLines() == 0) {
      return new Position(newCount, line, column + delta.getColumns());
    } else {
      return new Position(
        newCount,
        line + delta.getLines(),
        delta.getColumns());
    }
  }

  public PositionDelta subtract(Position position) {
    Preconditions.checkArgument(
      compareTo(position) >= 0,
      "Cannot subtract a subsequent positions");
    int newCount = count >= 0 && position.count >= 0 ? count - position.count
            : -1;
    // Mirrors add, so (14=3,3) minus (10=2,5) gives <4|1,3>, and adding that back to (10=2,5)
    // restores (14=3,3).
    if (line == position.line) {
      return new PositionDelta(newCount, 0, column - position.column);
    } else {
      return new PositionDelta(newCount, line - position.line, column);
    }
  }

  public Position offset(int columns) {
    int newCount = count >= 0 ? count + columns : -1;
    return new Position(newCount, line, column + columns);
  }

  @Override
  public String toString() {
    return new StringBuilder("(").append(count).append("=").append(line).append(
      ",").append(column).append(")").toString();
  }

  public String toUserFriendlyString() {
    return new StringBuilder("line ").append(Integer.toString(line + 1)).append(
      ", column ").append(Integer.toString(column + 1)).toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof Position) {
      Position p = (Position) obj;
      if (p.count == count && p.line == line && p.column == column) {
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
    return count ^ line ^ column;
  }

}
