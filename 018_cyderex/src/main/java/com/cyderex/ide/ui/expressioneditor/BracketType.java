/*
 * Two bracket kinds, each with its default text and whether it opens. The nested Helper lists
 * every bracket string the editor recognises, including a negated opening form.
 */
package com.cyderex.ide.ui.expressioneditor;

import org.apache.commons.lang.ArrayUtils;

public enum BracketType {

    OPEN("(", true),
    CLOSE(")", false),;

    public final boolean isOpenBracket;

    public final String defaultValue;

    BracketType(String defaultValue, boolean isOpenBracket) {
        this.defaultValue = defaultValue;
        this.isOpenBracket = isOpenBracket;
    }

    public static class Helper {

        public static final String OPEN_VALUE = OPEN.defaultValue;

        public static final String NOT_OPEN_VALUE = "NOT" + OPEN.defaultValue;

        public static final String CLOSE_VALUE = CLOSE.defaultValue;

        /**
         * isBracket checks against these three strings only.
         */
        public static final String[] ALL_BRACKETS = new String[] { OPEN_VALUE, NOT_OPEN_VALUE, CLOSE_VALUE };
        
        public static final boolean isBracket(String value){
            // The match is exact and case-sensitive, so a null value or padded text is not a
            // bracket.
            return ArrayUtils.contains(ALL_BRACKETS, value);
        }

    }

}
