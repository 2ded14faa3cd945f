/*
 * Follows a character stream one character at a time, keeping its count and its 0-based line and
 * column in a mutable State. States are copied both on the way in and on the way out, so a caller
 * can snapshot with getState and later restore with setState without the caller and the tracker
 * sharing the mutable object.
 */
package com.cyderex.commons.transform;

class PositionTracker {

  private State current;

  public PositionTracker(State initialState) {
    current = new State(initialState);
  }

  public PositionTracker(Position initialPosition) {
    current = new State(initialPosition);
  }

  public Position getPosition() {
    return current.getPosition();
  }

  public State getState() {
    return new State(current);
  }

  public void setState(State state) {
    if (state != null) {
      current = new State(state);
    }
  }

  public void scanChar(char ch) {
    if (ch == '\r' || ch == '\n') {
      // Treats \r, \n and the pair \r\n as one line break each, because a \n right after \r only
      // advances the count: for a, \r, \n, b the line rises once and the state ends at (4=1,1).
      if (ch == '\r' || (ch == '\n' && current.lastChar != '\r')) {
        current.line++;
        current.column = 0;
      }
    } else {
      current.column++;
    }
    current.lastChar = ch;
    current.count++;
  }

  static class State implements Cloneable {

    private int count = 0;

    private int line = 0;

    private int column = 0;

    private char lastChar = '\0';

    public State() {
      super();
    }

    public State(State state) {
      super();
      this.count = state.count;
      this.line = state.line;
      this.column = state.column;
      this.lastChar = state.lastChar;
    }

    public State(Position position) {
      super();
      this.count = position.getCount();
      this.line = position.getLine();
      this.column = position.getColumn();
      this.lastChar = '\0';
    }

    public Position getPosition() {
      return new Position(count, line, column);
    }

  }

}
