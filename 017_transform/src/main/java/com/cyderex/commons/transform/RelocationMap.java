/*
 * Records pins that tie source positions to target positions, and uses them to translate source
 * positions and spans into the target text. Pins live in a list indexed by source line, each entry
 * an array sorted by source position, or null for a line without pins. Each pin method first looks
 * up the nearest pin at or before its source and throws IllegalStateException when the order is
 * broken, such as a HEAD directly after another HEAD. computeTargetSpan reads that same nearest
 * pin, and getSections walks all pins in order to group them into head, deltas and tail.
 */
package com.cyderex.commons.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class RelocationMap {

  /**
   * Shared instance whose lookups ignore pins and return positions unshifted.
   */
  public static final RelocationMap IDENTITY_MAP = new IdentityRelocationMap();

  private final List<Pin[]> pins = new ArrayList<Pin[]>();

  public final void pinHead(Position source, Position target) throws IllegalStateException {
    Pin p = findPreviousPin(source);
    if (p == null || p.type == Pin.TAIL || p.type == Pin.ATOM_END) {
      addPin(new Pin(Pin.HEAD, source, target));
    } else {
      throw new IllegalStateException();
    }
  }

  public final void pinTail(Position source, Position target) throws IllegalStateException {
    Pin p = findPreviousPin(source);
    if (p == null || p.type == Pin.HEAD || p.type == Pin.DELTA) {
      addPin(new Pin(Pin.TAIL, source, target));
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * The target is the previous pin's target moved by the source distance from that pin plus the
   * extra amounts: with a previous pin (0=0,0) to (0=0,0), a delta at (5=0,5) with (3,0,3) turns
   * <5|0,5> into <8|0,8>, so its target is (8=0,8) and later text shifts by three columns.
   */
  public final void pinDelta(Position source, int characters, int lines, int columns) throws IllegalStateException {
    Pin p = findPreviousPin(source);
    // A delta needs a HEAD or DELTA before it, since its target is derived from that pin.
    if (p != null && (p.type == Pin.HEAD || p.type == Pin.DELTA)) {
      addPin(new Pin(Pin.DELTA, source, p.target.add(source.subtract(p.source).add(characters, lines, columns))));
    } else {
      throw new IllegalStateException();
    }
  }

  public final void pinAtomStart(Position source, Position target) throws IllegalStateException {
    Pin p = findPreviousPin(source);
    if (p == null || p.type == Pin.TAIL || p.type == Pin.ATOM_END) {
      addPin(new Pin(Pin.ATOM_START, source, target));
    } else {
      throw new IllegalStateException();
    }
  }

  public final void pinAtomEnd(Position source, Position target) throws IllegalStateException {
    Pin p = findPreviousPin(source);
    if (p == null || p.type == Pin.ATOM_START) {
      addPin(new Pin(Pin.ATOM_END, source, target));
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * Pads the list with null up to the pin's line, then inserts after every pin whose source is at
   * or before the new one, so pins at equal sources keep insertion order and findPreviousPin
   * returns the last one added.
   */
  private void addPin(Pin pin) {
    int line = pin.source.getLine();
    while (pins.size() <= line) {
      pins.add(null);
    }
    Pin[] linePins = pins.get(pin.source.getLine());
    if (linePins != null) {
      int i = 0;
      while (i < linePins.length && linePins[i].source.compareTo(pin.source) <= 0) {
        i++;
      }
      linePins = (Pin[]) ArrayUtils.add(linePins, i, pin);
    } else {
      linePins = new Pin[] { pin };
    }
    pins.set(line, linePins);
  }

  /**
   * Uses the first HEAD or ATOM_START on the line and the next pin searched from one column later,
   * so the start pin itself is skipped; the span covers their targets. Without both, column 0 of
   * the line is mapped as a single point.
   */
  public Span computeTargetSpan(int line) {
    Pin pin0 = findStartPin(line);
    if (pin0 != null) {
      Pin pin1 = findNextPin(pin0.source.offset(1));
      if (pin1 != null) {
        return new Span(pin0.target, pin1.target);
      }
    }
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
    Pin pin0 = findPreviousPin(source);
    if (pin0 != null) {
      switch (pin0.type) {
      case Pin.HEAD:
      case Pin.DELTA: {
        // Shifts by the distance from the pin: a HEAD from (-1=2,4) to (-1=5,0) maps (-1=2,10)
        // through <-1|0,6> to (-1=5,6).
        Position pos = pin0.target.add(source.subtract(pin0.source));
        return new Span(pos, pos.offset(length));
      }

      case Pin.ATOM_START: {
        // An atom maps as a whole: the span runs from its start target to the next pin's target
        // and the length is ignored; with no later pin it falls through to the unshifted result.
        Pin pin1 = findNextPin(pin0.source.offset(1));
        if (pin1 != null) {
          return new Span(pin0.target, pin1.target);
        }
        break;
      }

      case Pin.ATOM_END:
      case Pin.TAIL:
        // Any source after a closing pin collapses to one column at that pin's target.
        return new Span(pin0.target, pin0.target.offset(1));

      default:
      }
    }
    // With no pin before it, the source maps to itself, unshifted.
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

  /**
   * Scans the line's pins from the right for one at or before the position; failing that, returns
   * the last pin of the nearest earlier line that has pins. A line past the list starts that walk
   * from the last stored line. Returns null for a negative line or when no earlier pin exists.
   */
  private Pin findPreviousPin(Position position) {
    int line = position.getLine();
    if (line < 0) {
      return null;
    }
    Pin[] linePins = null;

    if (line < pins.size()) {
      linePins = pins.get(line);
      if (linePins != null) {
        for (int i = linePins.length - 1; i >= 0; i--) {
          if (linePins[i].source.compareTo(position) <= 0) {
            return linePins[i];
          }
        }
      }
    } else {
      line = pins.size();
    }

    while (--line >= 0) {
      linePins = pins.get(line);
      if (linePins != null) {
        break;
      }
    }

    return line >= 0 ? linePins[linePins.length - 1] : null;
  }

  /**
   * Mirror of findPreviousPin: the first pin at or after the position on its line, otherwise the
   * first pin of the next line with pins; null when none follows or the line lies past the list.
   */
  private Pin findNextPin(Position position) {
    int line = position.getLine();
    if (line > pins.size() - 1) {
      return null;
    }
    Pin[] linePins = pins.get(line);
    if (linePins != null) {
      for (int i = 0; i < linePins.length; i++) {
        if (linePins[i].source.compareTo(position) >= 0) {
          return linePins[i];
        }
      }
    }

    while (++line < pins.size()) {
      linePins = pins.get(line);
      if (linePins != null) {
        break;
      }
    }

    return line < pins.size() ? linePins[0] : null;
  }

  /**
   * Looks only at the given line, never at neighbouring lines.
   */
  private Pin findStartPin(int line) {
    if (line > pins.size() - 1) {
      return null;
    } else {
      Pin[] linePins = pins.get(line);
      if (linePins != null) {
        for (int i = 0; i < linePins.length; i++) {
          if (linePins[i].type == Pin.ATOM_START || linePins[i].type == Pin.HEAD) {
            return linePins[i];
          }
        }
        return null;
      } else {
        return null;
      }
    }
  }

  /**
   * HEAD or ATOM_START opens a pending section, DELTA pins accumulate, TAIL closes a normal
   * section with those deltas and ATOM_END closes an atomic one without them. A closing pin with
   * nothing pending is dropped, and a section still open when the pins run out is not returned.
   */
  public List<Section> getSections() {
    List<Section> sections = new ArrayList<Section>();
    Mapping pendingHead = null;
    List<Mapping> pendingDeltas = null;
    for (Iterator<Pin[]> itl = pins.iterator(); itl.hasNext();) {
      Pin[] linePins = itl.next();
      if (linePins == null) {
        continue;
      }
      for (int i = 0; i < linePins.length; i++) {
        Pin pin = linePins[i];
        switch (pin.type) {
        case Pin.HEAD:
        case Pin.ATOM_START:
          pendingHead = new Mapping(pin.source, pin.target);
          break;
        case Pin.TAIL:
          if (pendingHead != null) {
            Mapping tail = new Mapping(pin.source, pin.target);
            sections.add(new Section(pendingHead, pendingDeltas != null ? Collections.unmodifiableList(pendingDeltas)
                    : Collections.<Mapping> emptyList(), tail, false));
            pendingHead = null;
            // Clearing both keeps the next section from inheriting this head or this delta list,
            // which the new section now holds through an unmodifiable view.
            pendingDeltas = null;
          }
          break;
        case Pin.DELTA: {
          if (pendingDeltas == null) {
            pendingDeltas = new ArrayList<Mapping>();
          }
          pendingDeltas.add(new Mapping(pin.source, pin.target));
          break;
        }
        case Pin.ATOM_END:
          if (pendingHead != null) {
            Mapping tail = new Mapping(pin.source, pin.target);
            sections.add(new Section(pendingHead, Collections.<Mapping> emptyList(), tail, true));
            pendingHead = null;
            pendingDeltas = null;
          }
          break;
        }
      }
    }
    return Collections.unmodifiableList(sections);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < pins.size(); i++) {
      Pin[] linePins = pins.get(i);
      if (linePins != null) {
        for (int j = 0; j < linePins.length; j++) {
          sb.append(linePins[j].toString() + "\n");
        }
      }
    }
    return sb.toString();
  }

  /**
   * Type codes are plain ints, matched by the pin methods, computeTargetSpan and getSections.
   */
  private static class Pin {

    static final int HEAD = 1;

    static final int TAIL = 2;

    static final int DELTA = 3;

    static final int ATOM_START = 4;

    static final int ATOM_END = 5;

    final int type;

    final Position source;

    final Position target;

    public Pin(int type, Position source, Position target) {
      super();
      this.type = type;
      this.source = source;
      this.target = target;
    }

    public String toString() {
      return new StringBuilder(source.toString()).append(" -> ").append(target.toString()).append(" (")
              .append(type).append(")").toString();
    }
  }

  /**
   * One group built by getSections; atomic when it was closed by ATOM_END.
   */
  public final class Section {

    private final Mapping head;

    private final List<Mapping> deltas;

    private final Mapping tail;

    private final boolean atomic;

    private Section(Mapping head, List<Mapping> deltas, Mapping tail, boolean atomic) {
      this.head = head;
      this.deltas = deltas;
      this.tail = tail;
      this.atomic = atomic;
    }

    public boolean isAtomic() {
      return atomic;
    }

    public Mapping getHead() {
      return head;
    }

    public List<Mapping> getDeltas() {
      return deltas;
    }

    public Mapping getTail() {
      return tail;
    }

    public String toString() {
      StringBuffer s = new StringBuffer(atomic ? "Atomic" : "Normal");
      s.append(" from ");
      s.append(head);
      s.append(" to ");
      s.append(tail);
      if (!deltas.isEmpty()) {
        s.append(" with deltas ");
        s.append(StringUtils.join(deltas, ", "));
      }
      return s.toString();
    }

  }

  /**
   * equals and hashCode rely on Position equality, which includes the count.
   */
  public final class Mapping {

    private final Position source;

    private final Position target;

    private Mapping(Position source, Position target) {
      super();
      this.source = source;
      this.target = target;
    }

    public Position getSource() {
      return source;
    }

    public Position getTarget() {
      return target;
    }

    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof Mapping)) {
        return false;
      }
      Mapping that = (Mapping) obj;
      if (ObjectUtils.equals(source, that.source) && ObjectUtils.equals(target, that.target)) {
        return true;
      }
      return false;
    }

    public int hashCode() {
      return ObjectUtils.hashCode(source) ^ ObjectUtils.hashCode(target);
    }

    public String toString() {
      return source + " -> " + target;
    }

  }

}
