/*
 * Holds a Groovy template's four delimiters and the script and expression regexes built from them.
 * detect reads the delimiters directive in plain form or from the __expDirective call written by
 * directive expansion. It falls back to <%, %>, <%=, %> when neither form is found or parsed.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.cyderex.commons.transform.groovy.convert.tree.Directive;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Groovy template format, as set by the delimiters directive
 * <code>#?delimiters scriptStart, scriptEnd, expressionStart, expressionEnd</code>.
 */
final class TemplateFormat {
    private final static TemplateFormat DEFAULT = new TemplateFormat("<%", "%>",
            "<%=", "%>");

    private final static String ENCODED_DELIMITERS_PREAMBLE = Directive
            .encode("#?delimiters");
    /**
     * Has two alternatives. Groups 1 to 4 capture the delimiters of a plain directive line. Group
     * 5 captures the hex payload of an expanded directive whose payload begins with the encoded
     * keyword, and that line may carry other text, such as marker comments, around the call.
     */
    private final static Pattern DELIMITERS_DIRECTIVE_PATTERN = Pattern
            .compile("(?m)" + "^#\\?delimiters\\s+(\\S+)\\s*,\\s*(\\S+)\\s*,\\s*(\\S+)\\s*,\\s*(\\S+)\\s*$|" +
                    "^.*" + "__expDirective" + "\\(\"(" +
                    ENCODED_DELIMITERS_PREAMBLE + "(?:[0-9A-Fa-f]{2})+)\"\\).*$");

    /**
     * Searches for a delimiters directive.
     *
     * @param templateText The template text to search for
     * @return The directive or absent if no match was found
     */
    static Optional<MatchResult> findDirective(String templateText) {
        Preconditions.checkNotNull(templateText);

        Matcher m = DELIMITERS_DIRECTIVE_PATTERN.matcher(templateText);

        if (m.find()) {
            // toMatchResult takes a snapshot, so the returned groups stay readable after the
            // matcher is gone.
            return Optional.<MatchResult> of(m.toMatchResult());
        }

        return Optional.absent();
    }

    /**
     * Detects the specific interpolation format used by the passed template.
     *
     * @param templateText
     *            The template text to parse
     * @return The template format as detected or the default if the format can
     *         not be determined
     */
    static TemplateFormat detect(String templateText) {
        Preconditions.checkNotNull(templateText);

        Matcher m = DELIMITERS_DIRECTIVE_PATTERN.matcher(templateText);

        if (m.find()) {
            // Group 5 is null when the plain alternative matched, so groups 1 to 4 are read
            // directly.
            if (m.group(5) == null) {
                return new TemplateFormat(m.group(1), m.group(2), m.group(3),
                        m.group(4));
            }

            // For the expanded form, the payload is decoded back to directive text and matched
            // again. Only a match of the plain alternative yields delimiters; otherwise the
            // default applies.
            Matcher m2 = DELIMITERS_DIRECTIVE_PATTERN.matcher(Directive.decode(
                    m.group(5)));

            if (m2.find() && m2.group(1) != null) {
                return new TemplateFormat(m2.group(1), m2.group(2), m2.group(3),
                        m2.group(4));
            }
        }

        return DEFAULT;
    }

    final String scriptStart;
    final String scriptEnd;
    final String expressionStart;
    final String expressionEnd;

    final Pattern scriptPattern;
    final Pattern expressionPattern;

    private TemplateFormat(String scriptStart, String scriptEnd,
            String expressionStart, String expressionEnd) {
        // Equal start delimiters would let both block patterns match the same openings.
        Preconditions.checkArgument(!scriptStart.equals(expressionStart),
                "Script and expression use the same start delimiter");
        this.scriptStart = scriptStart;
        this.scriptEnd = scriptEnd;
        this.expressionStart = expressionStart;
        this.expressionEnd = expressionEnd;

        // When one start delimiter is shorter, its pattern gets a negative lookahead for the
        // longer one. With the defaults, scriptPattern skips the <%= in <%= x %> and leaves it to
        // expressionPattern, which gets no lookahead.
        String scriptStartAvoid = scriptStart.length() < expressionStart.length() ? expressionStart : null;
        String expressionStartAvoid = expressionStart.length() < scriptStart.length() ? scriptStart : null;

        this.scriptPattern = Pattern.compile("(?s)" +
                (scriptStartAvoid != null ? "(?!" + Pattern.quote(scriptStartAvoid) + ")" : "") +
                Pattern.quote(scriptStart) +
                "(.*?)" + Pattern.quote(scriptEnd));
        this.expressionPattern = Pattern.compile("(?s)" +
                (expressionStartAvoid != null ? "(?!" + Pattern.quote(scriptStart) + ")" : "") +
                Pattern.quote(expressionStart) +
                "(.*?)" + Pattern.quote(expressionEnd));
    }

    @Override
    public String toString() {
        return Joiner.on(", ").join(scriptStart, scriptEnd, expressionStart,
                expressionEnd);
    }
}
