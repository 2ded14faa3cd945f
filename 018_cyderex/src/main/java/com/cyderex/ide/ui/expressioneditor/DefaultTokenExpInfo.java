/*
 * Classifies one token string, given at construction, into a numeric type that is fixed
 * afterwards.
 */
package com.cyderex.ide.ui.expressioneditor;

import org.apache.commons.lang.ArrayUtils;

public class DefaultTokenExpInfo implements ExpressionEditorDesktop.ITokenExpInfo {

    private String value;

    private int type;

    /**
     * Types: 1 if the value is among the operator labels or values, 2 if it is a bracket string,
     * and 0 otherwise. The operator check runs first, so a string in both sets gets 1. A null
     * label or value array just fails to match.
     */
    public DefaultTokenExpInfo(String value, String[] opLabels, String[] opValues) {
        this.value = value;
        if (ArrayUtils.contains(opLabels, value) || ArrayUtils.contains(opValues, value)) {
            type = 1;
        } else if (BracketType.Helper.isBracket(value)) {
            type = 2;
        } else {
            type = 0;
        }
    }

    public final String geValue() {
        return value;
    }

    public final int getType() {
        return type;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + " value='" + value + "' type='" + type + "'";
    }

}
