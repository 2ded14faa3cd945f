/*
 * Represents a source offset as a point, the begin of a range or the end of a range. A marker can
 * be written as a block comment and parsed back, so it can travel inside generated text.
 * commentPattern lets callers find marker comments, and parseFromComment rebuilds each one.
 */
package com.cyderex.commons.transform.groovy.convert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks an offset (a point, a begin or an end) and can be written to and parsed from a comment.
 */
final class OffsetMarker {

    private static final Pattern COMMENT_PATTERN = Pattern.compile("/\\*:(?:-(\\d+)|(\\d+)-|(\\d+)):\\*/");

    static OffsetMarker ofPoint(int offset) {
        return new OffsetMarker(offset, false, false);
    }

    static OffsetMarker ofBegin(int offset) {
        return new OffsetMarker(offset, true, false);
    }

    static OffsetMarker ofEnd(int offset) {
        return new OffsetMarker(offset, false, true);
    }

    static OffsetMarker parseFromComment(String comment) {
        Matcher m = COMMENT_PATTERN.matcher(comment);
        // matches must cover the whole string, so any text around the comment makes it invalid.
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid offset marker comment: " + comment);
        }
        if (m.group(1) != null) {
            // A digit run too long for an int throws NumberFormatException from parseInt.
            return ofEnd(Integer.parseInt(m.group(1)));
        }
        if (m.group(2) != null) {
            return ofBegin(Integer.parseInt(m.group(2)));
        }
        return ofPoint(Integer.parseInt(m.group(3)));
    }

    static Pattern commentPattern() {
        return COMMENT_PATTERN;
    }

    private final int offset;
    private final boolean begin;
    private final boolean end;

    private OffsetMarker(int offset, boolean begin, boolean end) {
        // The assert is checked only when assertions are enabled, and none of the three factories
        // passes both flags as true.
        assert !begin || !end; // begin and end are mutually exclusive
        this.offset = offset;
        this.begin = begin;
        this.end = end;
    }

    int getOffset() {
        return offset;
    }

    boolean isPoint() {
        return !begin && !end;
    }

    boolean isBegin() {
        return begin;
    }

    boolean isEnd() {
        return end;
    }

    String toComment() {
        if (begin) {
            return "/*:" + offset + "-:*/";
        }
        if (end) {
            return "/*:-" + offset + ":*/";
        }
        return "/*:" + offset + ":*/";
    }

    @Override
    public String toString() {
        if (begin) {
            return offset + " (begin)";
        }
        if (end) {
            return offset + " (end)";
        }
        return offset + "";
    }

}
