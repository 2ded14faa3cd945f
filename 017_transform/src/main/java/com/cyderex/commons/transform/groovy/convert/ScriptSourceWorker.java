package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.cyderex.commons.transform.groovy.convert.tree.Directive;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Source expanding and compressing worker for Groovy scripts.
 *
 * The employed expansion mechanism wraps directive code inside
 * {@code __expDirective} calls.
 */
final class ScriptSourceWorker extends GroovySourceWorker {

    ScriptSourceWorker(OutputFormat outputFormat) {
        super(outputFormat);
    }

// SOURCE WORKER //

    @Override
    Source expandSource(String originalSource) {
        String expanded = expandDirectives(originalSource);

        return new Source(originalSource, expanded);
    }

    @Override
    String compressSource(String expandedSource) {
        return compressDirectives(expandedSource);
    }

// EXPANDING ///////////////////////////////////////////////////////////////

// Directive expanding utilities ////////////////////////////////////////////

    //(?m) -> multiline, so $ matches end of line
    private static final Pattern DIRECTIVE_PATTERN =
            Pattern.compile("(?m)^#\\S+\\b.*$");

    /**
     * Each directive line is replaced in place. Offsets passed to expandDirective are positions in
     * the original text, because the matcher runs over the original string.
     */
    private String expandDirectives(String scriptSource) {
        Preconditions.checkNotNull(scriptSource);

        StringBuffer s = new StringBuffer(scriptSource.length());

        //scan for directives
        Matcher m = DIRECTIVE_PATTERN.matcher(scriptSource);

        while (m.find()) {
            //substitute all directives found
            m.appendReplacement(s, Matcher.quoteReplacement(
                expandDirective(m.group(), m.start(), m.end())
            ));
        }
        m.appendTail(s);

        //generate a dummy offset marker for position 0 along the intermediate
        //source
        return OffsetMarker.ofPoint(0).toComment() +
                s.toString();
    }

    /**
     * A begin/end pair marks the call as one atomic range mapped to the original directive. The
     * trailing point marker resumes the mapping right after it. For a directive spanning original
     * offsets 5..20: begin(5), call, end(20), point(20).
     */
    private static String expandDirective(
            String directiveCode, int startOffset, int endOffset) {

        //plain directive #... ->
        //<begin marker>__expDirective("<encoded directive>")<end marker><point marker>
        return OffsetMarker.ofBegin(startOffset).toComment() +
                "__expDirective" + "(\"" +
                Directive.encode(directiveCode) + "\")" +
                OffsetMarker.ofEnd(endOffset).toComment() +
                OffsetMarker.ofPoint(endOffset).toComment();
    }

// COMPRESSING PHASE ///////////////////////////////////////////////////

// Directive compressing utilities ////////////////////////////////////////

    //(?m) -> multiline, so $ matches end of line
    private static final Pattern DIRECTIVE_EXP_PATTERN =
            Pattern.compile("(?m)^" +
                Pattern.quote("__expDirective") +
                "\\(\"((?:[0-9A-Fa-f]{2})+)\"\\)$");

    /**
     * Markers are stripped first because the begin marker sits on the same line before the call.
     * With it in place, the '^' anchor of DIRECTIVE_EXP_PATTERN could not match.
     */
    private String compressDirectives(String scriptSource) {
        Preconditions.checkNotNull(scriptSource);

        //Remove all offset markers
        scriptSource = OffsetMarker.commentPattern()
                .matcher(scriptSource).replaceAll("");

        StringBuffer s = new StringBuffer(scriptSource.length());

        //scan for injected directive expansions
        Matcher m = DIRECTIVE_EXP_PATTERN.matcher(scriptSource);

        while (m.find()) {
            String directiveText = compressDirectiveScript(m.group());

            // When null, no replacement is appended, so the matched text is copied unchanged by
            // the next append or by appendTail.
            if (directiveText != null) {
                //substitute all injected directive expansions
                m.appendReplacement(s, Matcher.quoteReplacement(directiveText));
            }
        }
        m.appendTail(s);

        return s.toString();
    }

    @Nullable
    private String compressDirectiveScript(String directiveScriptCode) {
        // Group 1 holds an even, non-zero count of hex digits, as DIRECTIVE_EXP_PATTERN requires.
        Matcher m = DIRECTIVE_EXP_PATTERN.matcher(directiveScriptCode.trim());

        if (!m.matches()) {
            return null;
        }

        String directiveCode = Directive.decode(m.group(1));

        return directiveCode;
    }
}
