/*
 * Extends BufferedReader so every character it returns passes through a PositionTracker, and
 * getPosition reports the count, line and column reached so far. mark and reset also snapshot and
 * restore the tracker, and readLine and readToPosition are built on read so they stay tracked. A
 * map created on first use stores positions under keys chosen by the caller.
 */
package com.cyderex.commons.transform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class TrackingReader extends BufferedReader {

  private PositionTracker tracker;

  private PositionTracker.State marked;

  private Map saved = null;

  public TrackingReader(Reader reader) {
    this(reader, Position.HOME);
  }

  public TrackingReader(Reader reader, Position initialPosition) {
    super(reader);
    tracker = new PositionTracker(initialPosition);
    // Gives getMarkPosition a value before any call to mark.
    marked = tracker.getState();
  }

  public TrackingReader(Reader reader, int sz) {
    this(reader, sz, Position.HOME);
  }

  public TrackingReader(Reader reader, int sz, Position initialPosition) {
    super(reader, sz);
    tracker = new PositionTracker(initialPosition);
    marked = tracker.getState();
  }

  @Override
  public int read() throws IOException {
    int ch = super.read();
    if (ch != -1) {
      tracker.scanChar((char) ch);
    }
    return ch;
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    int read = super.read(cbuf, off, len);
    // At end of stream read is -1, so the loop runs zero times.
    for (int i = off; i < off + read; i++) {
      tracker.scanChar(cbuf[i]);
    }
    return read;
  }

  @Override
  public String readLine() throws IOException {
    StringBuffer line = new StringBuffer();
    int ch;
    while ((ch = read()) != -1 && (ch != '\r' && ch != '\n')) {
      line.append((char) ch);
    }
    // A lone \r ends the line too; the next character is peeked with mark(1) and reset, which
    // restores the tracker but replaces any mark the caller had set.
    if (ch == '\r') {
      mark(1);
      if ((ch = read()) != '\n') {
        reset();
      }
    }
    return ch == -1 && line.length() == 0 ? null : line.toString();
  }

  /**
   * Reads until the position reaches the target, then reads on while it stays there and backs up
   * before the first character that passes it. For target (1,0) over a, \r, \n, b: the first loop
   * stops after \r, the second consumes \n, reads b and resets before it.
   */
  public void readToPosition(Position position) throws IOException {
    while (tracker.getPosition().compareTo(position) < 0 && read() != -1) {
    }
    boolean marked = false;
    while (tracker.getPosition().compareTo(position) <= 0) {
      mark(1);
      marked = true;
      if (read() == -1)
        break;
    }
    if (marked) {
      reset();
    }
  }

  @Override
  public void mark(int readAheadLimit) throws IOException {
    super.mark(readAheadLimit);
    marked = tracker.getState();
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    tracker.setState(marked);
  }

  public Position getPosition() {
    return getPosition(null);
  }

  public Position getPosition(Object key) {
    if (key == null) {
      return tracker.getPosition();
    } else {
      return saved != null ? (Position) saved.get(key) : null;
    }
  }

  public void savePosition(Object key) {
    savePosition(key, null);
  }

  public void savePosition(Object key, Position position) {
    if (saved == null) {
      saved = new HashMap();
    }
    saved.put(key, position != null ? position : getPosition());
  }

  public void deletePosition(Object key) {
    if (saved != null) {
      saved.remove(key);
    }
  }

  /**
   * Changes only the reported position, not the stream, and clears the remembered last character.
   */
  public void reposition(Position position) {
    if (position != null) {
      tracker.setState(new PositionTracker.State(position));
    }
  }
  
  public Position getMarkPosition() {
    return marked.getPosition();
  }

}
