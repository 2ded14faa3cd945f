/*
 * Turns parsed template nodes back into template text. Two of the print overloads build a format,
 * one from a legacy property map and one from the shared default, and pass it to the overload that
 * does the writing. Unless the format hides it, a first line holds a "#?" directive recording the
 * four delimiters, so the text names the delimiters it was written with. Raw text is written as
 * is, expressions and sections are wrapped in their delimiters, and the expand markers are
 * dropped.
 */
package com.cyderex.commons.transform.groovy;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

public final class GroovyTemplatePrinter {

    /**
     * Shared by every call of the two-argument print; nothing in this class changes it.
     */
    private static final GroovyTemplateFormat DEFAULT_FORMAT = new GroovyTemplateFormat();

    private GroovyTemplatePrinter() {
    }

    public static final void print(GroovyTemplateNode[] nodes, Map properties,
            Writer writer) throws IOException {
        GroovyTemplateFormat format = GroovyTemplateFormat
                .fromLegacyMap(properties);
        GroovyTemplatePrinter.print(nodes, writer, format);
    }

    public static final void print(GroovyTemplateNode[] nodes, Writer writer)
            throws IOException {
        GroovyTemplatePrinter
                .print(nodes, writer, GroovyTemplatePrinter.DEFAULT_FORMAT);
    }

    public static final void print(GroovyTemplateNode[] nodes, Writer writer,
            GroovyTemplateFormat format) throws IOException {
        // With the defaults, the directive reads "#?" and the directive type's name, then "<%, %>,
        // <%=, %>", followed by the platform line separator.
        if (!format.hideDelimitersDirective) {
            writer.write("#?");
            writer.write(new StringBuffer().append(
                    GroovyTemplateParser.getDelimitersDirectiveType().getName())
                    .append(" ").toString());
            writer.write(format.sectStartDelimiter);
            writer.write(", ");
            writer.write(format.sectEndDelimiter);
            writer.write(", ");
            writer.write(format.exprStartDelimiter);
            writer.write(", ");
            writer.write(format.exprEndDelimiter);
            writer.write(SystemUtils.LINE_SEPARATOR);
        }
        // EXPAND_START and EXPAND_END nodes match no case, so they produce no output.
        for (int i = 0; i < nodes.length; i++) {
            switch (nodes[i].getType()) {
            case GroovyTemplateNode.RAW_TEXT:
                writer.write(nodes[i].getContent());
                break;
            case GroovyTemplateNode.EXPRESSION:
                writer.write(format.exprStartDelimiter);
                writer.write(nodes[i].getContent());
                writer.write(format.exprEndDelimiter);
                break;
            case GroovyTemplateNode.SECTION:
                writer.write(format.sectStartDelimiter);
                writer.write(nodes[i].getContent());
                writer.write(format.sectEndDelimiter);
                break;
            }
        }
    }
}
