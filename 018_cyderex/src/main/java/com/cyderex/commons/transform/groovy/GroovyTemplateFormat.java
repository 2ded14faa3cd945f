/*
 * Holds the section and expression delimiters that mark code in template text, plus a flag telling
 * GroovyTemplatePrinter whether to omit its delimiters directive line. The fields are
 * package-private so the printer can read them directly. fromLegacyMap builds a format from a
 * property map and goes through setDelimiters, so maps are checked by the same rules as direct
 * calls. The copy constructor starts from another format's values.
 */
package com.cyderex.commons.transform.groovy;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class GroovyTemplateFormat implements Cloneable {

    public static final String DEFAULT_SECT_START_DELIMITER = "<%";

    public static final String DEFAULT_SECT_END_DELIMITER   = "%>";

    public static final String DEFAULT_EXPR_START_DELIMITER = "<%=";

    /**
     * Both end delimiters default to the same text; only the start delimiters are required to
     * differ.
     */
    public static final String DEFAULT_EXPR_END_DELIMITER   = "%>";

    String                     sectStartDelimiter           = DEFAULT_SECT_START_DELIMITER;

    String                     sectEndDelimiter             = DEFAULT_SECT_END_DELIMITER;

    String                     exprStartDelimiter           = DEFAULT_EXPR_START_DELIMITER;

    String                     exprEndDelimiter             = DEFAULT_EXPR_END_DELIMITER;

    boolean                    hideDelimitersDirective      = false;

    public GroovyTemplateFormat() {
    }

    /**
     * A null base leaves every field at its default.
     */
    public GroovyTemplateFormat(GroovyTemplateFormat baseFormat) {
        if (baseFormat != null) {
            this.sectStartDelimiter = baseFormat.sectStartDelimiter;
            this.sectEndDelimiter = baseFormat.sectEndDelimiter;
            this.exprStartDelimiter = baseFormat.exprStartDelimiter;
            this.exprEndDelimiter = baseFormat.exprEndDelimiter;
            this.hideDelimitersDirective = baseFormat.hideDelimitersDirective;
        }
    }

    /**
     * Each argument is checked and then assigned before the next one is looked at, so a later
     * failure leaves earlier delimiters already changed. isBlank rejects null, empty and
     * whitespace-only values.
     */
    public final void setDelimiters(String sectStartDelimiter,
            String sectEndDelimiter, String exprStartDelimiter,
            String exprEndDelimiter) {
        if (!StringUtils.isBlank(sectStartDelimiter)) {
            this.sectStartDelimiter = sectStartDelimiter;
        } else
            throw new IllegalArgumentException(
                    "Section start delimiter is required");
        if (!StringUtils.isBlank(sectEndDelimiter)) {
            this.sectEndDelimiter = sectEndDelimiter;
        } else
            throw new IllegalArgumentException(
                    "Section end delimiter is required");
        if (!StringUtils.isBlank(exprStartDelimiter)) {
            this.exprStartDelimiter = exprStartDelimiter;
        } else
            throw new IllegalArgumentException(
                    "Expression start delimiter is required");
        if (!StringUtils.isBlank(exprEndDelimiter)) {
            this.exprEndDelimiter = exprEndDelimiter;
        } else
            throw new IllegalArgumentException(
                    "Expression end delimiter is required");
        // This runs after all four assignments, so when it throws, the object already holds the
        // two equal start delimiters.
        if (sectStartDelimiter.equals(exprStartDelimiter)) {
            throw new IllegalArgumentException(
                    "Section and expression start delimiters cannot be the same");
        }
    }

    public final void setHideDelimitersDirective(boolean hideDelimitersDirective) {
        this.hideDelimitersDirective = hideDelimitersDirective;
    }

    /**
     * All four delimiter keys are required; a missing one throws IllegalArgumentException naming
     * that key before any format is built.
     */
    static final GroovyTemplateFormat fromLegacyMap(Map properties) {
        String sectionStartDelim = (String) getProperty(
                "sectionStartDelimiter", properties, true);
        String sectionEndDelim = (String) getProperty(
                "sectionEndDelimiter", properties, true);
        String exprStartDelim = (String) getProperty(
                "expressionStartDelimiter", properties, true);
        String exprEndDelim = (String) getProperty(
                "expressionEndDelimiter", properties, true);
        boolean hideDelimsDir = false;
        // The flag is optional. The value's toString goes through Boolean.valueOf, so only "true"
        // in any letter case gives true; "yes" or "1" give false.
        if (GroovyTemplateFormat.getProperty(
                "hideDelimitersDirective", properties, false) != null) {
            hideDelimsDir = Boolean.valueOf(
                    GroovyTemplateFormat.getProperty(
                            "hideDelimitersDirective", properties, false)
                            .toString()).booleanValue();
        }
        GroovyTemplateFormat format = new GroovyTemplateFormat();
        format.setDelimiters(sectionStartDelim, sectionEndDelim,
                exprStartDelim, exprEndDelim);
        format.setHideDelimitersDirective(hideDelimsDir);
        return format;
    }

    /**
     * When required is true, a null value, whether the key is missing or mapped to null, is
     * rejected with the key name in the message.
     */
    private static final Object getProperty(String name, Map properties,
            boolean required) {
        Object value = properties.get(name);
        if (required && value == null) {
            throw new IllegalArgumentException(new StringBuffer().append(
                    "Expected a property named '").append(name).append("'")
                    .toString());
        }
        return value;
    }
}
