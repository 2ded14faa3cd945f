/*
 * Contract for one conversion: the source text it started from, the issues found in it, and
 * computing the converted text, which can fail with ConversionException.
 */
package com.cyderex.commons.transform.groovy.convert;

import java.util.List;

public interface Conversion {
    String getOriginalText();

    List<Issue> getIssues();

    String computeConvertedText() throws ConversionException;
}
