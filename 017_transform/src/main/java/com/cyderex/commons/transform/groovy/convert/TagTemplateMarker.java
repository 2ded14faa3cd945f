package com.cyderex.commons.transform.groovy.convert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A marker which gives information about a template tag containing Groovy
 * fragments.
 */
final class TagTemplateMarker {
    private static final Pattern COMMENT_PATTERN = Pattern.compile(
            "/\\*TAG" + "(.+?)" + "\\*/");

// CONSTRUCTION //

    /**Creates a marker from the given tag template string
     */
    static TagTemplateMarker of(String template) {
        return new TagTemplateMarker(template);
    }

// COMMENT CONVERSION //

    /** Parses a tag template marker out from its commented representation. */
    static TagTemplateMarker parseFromComment(String comment) {
        // matches() requires the whole string to be exactly one marker comment; surrounding text
        // is rejected.
        Matcher m = COMMENT_PATTERN.matcher(comment);

        if (!m.matches()) {
            throw new IllegalArgumentException(
                    "Invalid tag template marker comment: " + comment);
        }

        return of(m.group(1));
    }

    /** Gets a pattern to match, scan and replace comment markers */
    static Pattern commentPattern() {
        return COMMENT_PATTERN;
    }

// PRIVATE //

    private final String template;

    private TagTemplateMarker(String template) {
        assert template != null;
        this.template = template;
    }

// MARKER //

    String getTemplate() {
        return template;
    }

    /**
     * Comment counterpart of this marker.
     */
    String toComment() {
        return "/*TAG" + template + "*/";
    }

    @Override
    public String toString() {
        return template;
    }
}
