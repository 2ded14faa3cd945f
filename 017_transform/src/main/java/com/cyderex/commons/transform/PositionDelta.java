/*
 * Immutable distance between two positions: characters, where -1 means unknown, lines, and
 * columns, which are a column difference when lines is 0 and an absolute column on the last line
 * otherwise. add chains a further step by the same rule that Position.add applies.
 */
package com.cyderex.commons.transform;

public final class PositionDelta {

  private final int characters;
  private final int lines;
  private final int columns;

  public PositionDelta(int characters, int lines, int columns) {
    this.characters = characters;
    this.lines = lines;
    this.columns = columns;
  }

  public int getCharacters() {
    return characters;
  }

  public int getLines() {
    return lines;
  }

  public int getColumns() {
    return columns;
  }

  public PositionDelta add(int characters, int lines, int columns) {
    // A step with negative lines leaves the delta unchanged.
    if (lines < 0) {
      return this;
    }
    int newCharacters =
            this.characters >= 0 && characters >= 0
                ? this.characters + characters
                : -1;
    // Example: <4|1,3> extended by (2,0,5) gives <6|1,8>, and by (2,1,5) gives <6|2,5>.
    if (lines == 0) {
      return new PositionDelta(
        newCharacters,
        this.lines,
        this.columns + columns);
    } else {
      return new PositionDelta(
        newCharacters,
        this.lines + lines,
        columns);
    }
  }

  public PositionDelta add(PositionDelta delta) {
    return add(delta.characters, delta.lines, delta.columns);
  }

  @Override
  public String toString() {
    return new StringBuilder("<").append(characters).append("|").append(
      lines).append(",").append(columns).append(">").toString();
  }

}
