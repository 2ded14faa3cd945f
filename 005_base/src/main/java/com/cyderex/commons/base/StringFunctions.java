package com.cyderex.commons.base;

import com.google.common.base.Function;

/**
 * Useful operations on object characters.
 */
public final class StringFunctions {

    /**
     * Returns a function that calculates the {@link String#length()} of the
     * given {@link String}.
     */
    public static final Function<String, Integer> length() {
        return LengthFunction.INSTANCE;
    }

    /**
     * A single-constant enum gives one shared, stateless, serialization-safe instance.
     */
    private enum LengthFunction implements Function<String, Integer> {
        INSTANCE;

        @Override
        public Integer apply(String s) {
            // A null input throws NullPointerException.
            return s.length();
        }

        @Override
        public String toString() {
            return "length";
        }
    }

}
