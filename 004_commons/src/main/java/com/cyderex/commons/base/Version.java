package com.cyderex.commons.base;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Represents a version label, which is split in parts separated by dots.
 * <p>
 * A part must start with a number, which can be followed by other numbers or by sequences of letters, hyphens and
 * underscores.
 * <p>
 * Parts are compared sub-part by sub-part, where sub-parts are the numeric and non-numeric runs of a part. Sub-parts
 * are compared alphabetically, except when both are numeric: in this case they are compared as integers.
 * <p>
 * Examples:
 * <ul>
 * <li>parts such as "2b10z", "9-8-7-6", "31415926"
 * <li>versions such as "1", "0.7.9", "7_5_5", "32.1a", "29.0231-cats"
 * </ul>
 * <p>
 * Comparison of versions is done part by part. A missing part is lesser than any existing one.
 * 
 */
public final class Version implements Comparable<Version> {
    
    /**
     * Creates a new instance of this class starting from a string representation.
     * @param versionString  the version label string to parse
     * @return  the parsed version
     * @throws  NullPointerException  if input parameter <code>versionString</code> is null
     * @throws  IllegalArgumentException  if input parameter <code>versionString</code> is an invalid version label
     */
    public static Version of(String versionString) {
        // A null string throws NullPointerException; an empty one throws IllegalArgumentException.
        Preconditions.checkNotNull(versionString);
        Preconditions.checkArgument(versionString.length() > 0, "Empty version");
        final ImmutableList.Builder<String> parts = ImmutableList.builder();
        // Splitter keeps empty pieces, so "1..2" or a trailing dot gives an empty part, which
        // fails PART_PATTERN.
        for (String part: Splitter.on('.').split(versionString)) {
            Preconditions.checkArgument(PART_PATTERN.matcher(part).matches(), "Invalid part '%s'", part);
            parts.add(part);
        }
        return new Version(parts.build());
    }
    
    private static final Pattern PART_PATTERN = 
            Pattern.compile("[0-9]+(?:[0-9]+|[A-Za-z\\-_]+)*");
    /**
     * Zero-width split at every digit/non-digit boundary, so no character is lost. For example,
     * "2b10z" splits into "2", "b", "10", "z".
     */
    private static final Pattern SUBPARTS_SPLIT_PATTERN =
            Pattern.compile("(?<=[0-9])(?=[A-Za-z\\-_])|(?<=[A-Za-z\\-_])(?=[0-9])");
    private static final Pattern NUMERIC_SUBPART_PATTERN =
            Pattern.compile("[0-9]+");
    
    private final List<String> parts;
    
    private Version(List<String> parts) {
        this.parts = ImmutableList.copyOf(parts);
    }
    
    /**
     * Compares this <code>Version</code> with the specified object.
     *
     * @param   o the <code>Version</code> to be compared.
     * @return  a negative integer, zero, or a positive integer as this object
     *      is less than, equal to, or greater than the specified object.
     * @throws NullPointerException if the specified object is null
     */
    @Override
    public int compareTo(Version o) {
        // A missing part sorts before any present part, so "1.0" is greater than "1".
        final Iterator<String> leftIter = parts.iterator();
        final Iterator<String> rightIter = o.parts.iterator();
        for (;;) {
            if (!(leftIter.hasNext() || rightIter.hasNext())) {
                return 0;
            }
            String l = leftIter.hasNext()? leftIter.next(): null;
            String r = rightIter.hasNext()? rightIter.next(): null;
            int c = comparePart(l, r);
            if (c != 0) {
                return c;
            }
        }
    }
    
    private int comparePart(String left, String right) {
        if (left == null) {
            return right == null? 0: -1;
        }
        else {
            if (right == null) {
                return 1;
            }
        }
        
        final Iterator<String> leftIter = Arrays.asList(SUBPARTS_SPLIT_PATTERN.split(left)).iterator();
        final Iterator<String> rightIter = Arrays.asList(SUBPARTS_SPLIT_PATTERN.split(right)).iterator();
        for (;;) {
            if (!(leftIter.hasNext() || rightIter.hasNext())) {
                return 0;
            }
            String l = leftIter.hasNext()? leftIter.next(): null;
            String r = rightIter.hasNext()? rightIter.next(): null;
            int c = compareSubPart(l, r);
            if (c != 0) {
                return c;
            }
        }
    }
    
    private int compareSubPart(String left, String right) {
        if (left == null) {
            return right == null? 0: -1;
        }
        else {
            if (right == null) {
                return 1;
            }
        }
        
        // Numeric sub-parts compare by value, so "10" is greater than "9". All other pairs use
        // String.compareTo, which orders by char code: digits before uppercase letters, and
        // uppercase before lowercase.
        if (NUMERIC_SUBPART_PATTERN.matcher(left).matches() && NUMERIC_SUBPART_PATTERN.matcher(right).matches()) {
            final BigInteger leftInt = new BigInteger(left);
            final BigInteger rightInt = new BigInteger(right);
            return leftInt.compareTo(rightInt);
        }
        else {
            return left.toString().compareTo(right.toString());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Version)) {
            return false;
        }

        final Version that = (Version) obj;
        // Compares the part strings. "1.01" and "1.1" are therefore not equal, although compareTo
        // returns 0 for them.
        return this.parts.equals(that.parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    /**
     * Returns the version label, made of the parts joined by dots.
     */
    @Override
    public String toString() {
        return Joiner.on('.').join(parts);
    }
    
}
