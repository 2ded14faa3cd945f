/*
 * Converts between line/column coordinates and character offsets within one fixed string. A list
 * of the offsets where lines start is built on first use and then cached; getOffset indexes it
 * directly, while getPosition scans it for the line holding an offset. getOffset takes a 1-based
 * line and column, but getPosition returns a Position whose line and column are 0-based and whose
 * count is the offset.
 */
package com.cyderex.commons.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public final class OffsetMapper {

  private static final Pattern LINE_START_PATTERN =
          Pattern.compile("(?m)^");

  private final String string;

  @Nullable
  private List<Integer> lineOffsets = null;

  public OffsetMapper(String string) {
    this.string = Preconditions.checkNotNull(string);
  }

  private List<Integer> lineOffsets() {
    if (lineOffsets == null) {
      ImmutableList.Builder<Integer> list = ImmutableList.builder();
      boolean linesFound = false;
      Matcher m = LINE_START_PATTERN.matcher(string);
      while (m.find()) {
        linesFound = true;
        list.add(m.start());
      }
      // If no line start was found, then line 1 is at offset 0
      if (!linesFound) {
        list.add(0);
      }
      lineOffsets = list.build();
    }
    return lineOffsets;
  }

  /**
   * Calculates the character offset within the string that has the given
   * line and column coordinates.
   *
   * @param line
   *          A 1-based line value
   * @param column
   *          A 1-based column value
   * @return a 0-based offset
   */
  public int getOffset(int line, int column) {
    Preconditions.checkArgument(line > 0, "Line must greater than 0: %s", line);
    Preconditions.checkArgument(column > 0, "Column must greater than 0: %s", column);
    try {
      int lineOffset = lineOffsets().get(line - 1);
      return lineOffset + (column - 1);
    } catch (IndexOutOfBoundsException e) {
      throw new IllegalArgumentException(
        String.format(
          "Line must be within the total document line count: %s", line));

    }
  }

  public Position getPosition(int offset) {
    Preconditions.checkArgument(offset >= 0, "Offset must not be negative: %s", offset);
    List<Integer> lineOffsets = lineOffsets();
    for (int line = 0; line < lineOffsets.size() - 1; line++) {
      if (lineOffsets.get(line + 1) > offset) {
        int column = offset - lineOffsets.get(line);
        return new Position(offset, line, column);
      }
    }
    return new Position(
      offset,
      lineOffsets.size() - 1,
      offset - lineOffsets.get(lineOffsets.size() - 1));
  }

}
