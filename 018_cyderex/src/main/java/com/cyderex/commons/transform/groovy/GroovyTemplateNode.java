/*
 * One parsed piece of a template, with its start and end source positions: raw text, a code
 * section, an expression, or a marker that opens or closes an expanded region. toScript writes the
 * piece as Groovy script source to a TrackingWriter. Raw text becomes an escaped _out.print
 * literal, an expression is printed through expressionFilter inside a GString, and a section is
 * copied as is. Positions passed to startNormal and endNormal tie generated code back to the
 * template, and the expand markers open and close atomic regions. GroovyTemplatePrinter reads type
 * and content to rebuild template text.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.TrackingWriter;

import java.io.IOException;
import java.io.Writer;

public final class GroovyTemplateNode {

    public static final int RAW_TEXT      = 0;

    public static final int SECTION       = 1;

    public static final int EXPRESSION    = 2;

    public static final int EXPAND_START = 3;

    public static final int EXPAND_END   = 4;

    private int             type;

    private String          content;

    private Position        start;

    private Position        end;

    public GroovyTemplateNode(int type, String content, Position start,
            Position end) {
        this.type = type;
        this.content = content;
        this.start = start;
        this.end = end;
    }

    public final String getContent() {
        return this.content;
    }

    public final int getType() {
        return this.type;
    }

    public final Position getStartPosition() {
        return this.start;
    }

    public final Position getEndPosition() {
        return this.end;
    }

    /**
     * Text nodes with empty content write nothing, while the expand markers are always emitted. An
     * unknown type also writes nothing.
     */
    public final void toScript(TrackingWriter writer) throws IOException {
        if (this.type == EXPAND_START || this.type == EXPAND_END
                || this.content.length() != 0) {
            switch (this.type) {
            case EXPRESSION:
                expressionToScript(writer);
                break;
            case SECTION:
                sectionToScript(writer);
                break;
            case RAW_TEXT:
                rawTextToScript(writer);
                break;
            case EXPAND_START:
                writer.startAtomic(this.start);
                break;
            case EXPAND_END:
                writer.endAtomic(this.end);
                break;
            }
        }
    }

    /**
     * Escapes '"', '\' and '$' so Groovy treats the text as a plain string rather than a GString.
     * CR, LF and CRLF each become one \n escape, keeping the statement on one script line. For
     * example, a"$ followed by CRLF and b gives _out.print("a\"\$\nb");. No newline follows, so
     * the next node's code continues on the same script line.
     */
    private final void rawTextToScript(Writer writer) throws IOException {
        final int length = this.content.length();
        writer.write("_out.print(\"");
        for (int i = 0; i < length; i++) {
            final char c = this.content.charAt(i);
            if (c == '"' || c == '\\' || c == '$') {
                writer.write('\\');
            }
            if (c == '\n' || c == '\r') {
                if (c == '\r' && i < length - 1
                        && this.content.charAt(i + 1) == '\n') {
                    i++;
                }
                writer.write("\\n");
            } else {
                writer.write(c);
            }
        }
        writer.write("\");");
    }

    /**
     * The expression is copied without escaping into ${...}. Its line breaks are not written; each
     * is reported through writer.delta instead, with 2 as the first argument for a CRLF pair and 1
     * for a lone CR or LF, so the generated call fits on a single line.
     */
    private final void expressionToScript(TrackingWriter writer)
            throws IOException {
        final int length = this.content.length();
        writer.write("_out.print(\"${expressionFilter.call(");
        if (this.start != null && this.end != null) {
            writer.startNormal(this.start);
        }
        for (int i = 0; i < length; i++) {
            final char c = this.content.charAt(i);
            if (c == '\n' || c == '\r') {
                if (c == '\r') {
                    if (i < length - 1 && this.content.charAt(i + 1) == '\n') {
                        i++;
                        writer.delta(2, 1, 0);
                    } else {
                        writer.delta(1, 1, 0);
                    }
                } else {
                    writer.delta(1, 1, 0);
                }
            } else {
                writer.write(c);
            }
        }
        if (this.start != null && this.end != null) {
            writer.endNormal(this.end);
        }
        writer.write(")}\");\n");
    }

    /**
     * Characters, line breaks included, are copied one for one. The trailing ";\n" ends the
     * statement and starts the next node on a fresh line.
     */
    private final void sectionToScript(TrackingWriter writer) throws IOException {
        final int length = this.content.length();
        if (this.start != null && this.end != null) {
            writer.startNormal(this.start);
        }
        for (int i = 0; i < length; i++) {
            final char c = this.content.charAt(i);
            writer.write(c);
        }
        if (this.start != null && this.end != null) {
            writer.endNormal(this.end);
        }
        writer.write(";\n");
    }

    /**
     * Shows the type number, the positions or "......" when either one is missing, and at most the
     * first 40 characters of content.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer().append("[").append(this.type).append("] ").toString());
        if (this.start != null && this.end != null) {
            sb.append(new StringBuffer().append(this.start.toString()).append("-").append(this.end.toString()).append(" ").toString());
        } else {
            sb.append("...... ");
        }
        sb.append(this.content.substring(0, Math.min(this.content.length(), 40)));
        return sb.toString();
    }
}
