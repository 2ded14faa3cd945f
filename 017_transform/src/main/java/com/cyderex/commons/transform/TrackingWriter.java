package com.cyderex.commons.transform;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that delegates every request to the underlying writer and keeps
 * track of the written positions, building a relocation map.
 * It is used in pair with {@link PositionTracker}.
 */
public class TrackingWriter extends Writer {

    private Writer out;
    private PositionTracker tracker;
    private RelocationMap relocations;

    private boolean inAtomic = false;
    private boolean finalized = false;

    /**
     * Wraps the specified output writer.
     * The position tracker starts at the home position.
     */
    public TrackingWriter(Writer out) {
        this.out = out;
        this.tracker = new PositionTracker(Position.HOME);
        this.relocations = new RelocationMap();
        // Starts the map with a tail pin mapping output home to source home, so positions written
        // before any other pin still have a relocation.
        this.relocations.pinTail(Position.HOME, Position.HOME);
    }

    /**
     * Closes the underlying writer.
     * @throws IOException the underlying writer throws it
     */
    public void close() throws IOException {
        out.close();
    }

    /**
     * Flushes the underlying writer.
     * @throws IOException the underlying writer throws it
     */
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Delegate, and scans the buffer.
     */
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);
        // The tracker scans only after the delegate has accepted the chars, so a failing write
        // leaves the tracked position unchanged.
        for(int i = off; i < off + len; i++) {
            tracker.scanChar(cbuf[i]);
        }
    }

    /**
     * Delegate, and scans the buffer.
     */
    public void write(char[] cbuf) throws IOException {
        write(cbuf, 0, cbuf.length);
    }

    /**
     * Delegate, and scans the char.
     */
    public void write(int c) throws IOException {
        out.write(c);
        // The cast keeps the low 16 bits, which matches what Writer.write(int) writes.
        tracker.scanChar((char) c);
    }

    /**
     * Delegate, and scans the string.
     */
    public void write(String str, int off, int len) throws IOException {
        out.write(str, off, len);
        for(int i = off; i < off + len; i++) {
            tracker.scanChar(str.charAt(i));
        }
    }

    /**
     * Delegate, and scans the string.
     */
    public void write(String str) throws IOException {
        write(str, 0, str.length());
    }


    /**
     * Returns current output position accounted by the internal tracker.
     */
    public Position getPosition() {
        return tracker.getPosition();
    }

    /**
     * Adds normal-type, head relocation to the internal relocation map.
     * @throws IllegalStateException if called after the writer has been finalized
     * at some previous point
     */
    public void startNormal(Position position) throws IllegalStateException {
        checkFinalized();
        // Inside an atomic region, normal and delta pins are dropped; only the atom start and end
        // bound that region.
        if(!inAtomic) {
            relocations.pinHead(getPosition(), position);
        }
    }

    /**
     * Adds normal-type, tail relocation to the internal relocation map.
     * @throws IllegalStateException if called after the writer has been finalized
     * at some previous point
     */
    public void endNormal(Position position) throws IllegalStateException {
        checkFinalized();
        if(!inAtomic) {
            relocations.pinTail(getPosition(), position);
        }
    }

    /**
     * Adds delta relocation to the internal relocation map.
     * @throws IllegalStateException if called after the writer has been finalized
     * at some previous point
     */
    public void delta(int characters, int lines, int columns) throws IllegalStateException {
        checkFinalized();
        // Delta pins record offsets relative to the current output position, e.g. (5, 1, 0) at
        // output char 100.
        if(!inAtomic) {
            relocations.pinDelta(getPosition(), characters, lines, columns);
        }
    }

    /**
     * Adds atomic-start relocation to the internal relocation map.
     * @throws IllegalStateException if called after the writer has been finalized
     * at some previous point
     */
    public void startAtomic(Position position) throws IllegalStateException {
        checkFinalized();
        // Atomic pins are recorded even inside an atomic region. Nesting is not counted, so a
        // single endAtomic clears the flag after any number of startAtomic calls.
        relocations.pinAtomStart(getPosition(), position);
        inAtomic = true;
    }

    /**
     * Adds atomic-end relocation to the internal relocation map.
     * @throws IllegalStateException if called after the writer has been finalized
     * at some previous point
     */
    public void endAtomic(Position position) throws IllegalStateException {
        checkFinalized();
        relocations.pinAtomEnd(getPosition(), position);
        inAtomic = false;
    }

    /**
     * Finalizes the relocation map. No more relocations are allowed afterwards.
     */
    public void endStream(Position position) throws IllegalStateException {
        checkFinalized();
        // The closing head pin marks the final output position. After that, every pin method and
        // endStream itself throw.
        relocations.pinHead(getPosition(), position);
        finalized = true;
    }


    private void checkFinalized() throws IllegalStateException {
        if(finalized) {
            throw new IllegalStateException("No more relocations allowed");
        }
    }


    /**
     * Returns the computed relocation map, if it's already computed.
     * Call {@link #endStream} before this method.
     */
    public RelocationMap getRelocationMap() {
        // Stays null until endStream has run, so callers never see a map that is still growing.
        return finalized ? relocations : null;
    }


}
