/*
 * Writes parsed template nodes back out as template source, the reverse of parsing. Every entry
 * point ends in the three-argument print. That method may first write a delimiters directive line,
 * then writes each node wrapped in the format's delimiters.
 */
package com.cyderex.commons.transform.groovy;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

/**
 * 
 * Prints a {@link GroovyTemplateNode} array on a Writer
 */
public final class GroovyTemplatePrinter {

	private static final GroovyTemplateFormat DEFAULT_FORMAT = new GroovyTemplateFormat();

	private GroovyTemplatePrinter() {
		// nothing to do
	}

	/**
	 * A backward compatible method, which reads "sectionStartDelimiter",
	 * "sectionEndDelimiter", "expressionStartDelimiter", "expressionEndDelimiter"
	 * and "hideDelimitersDirective" from a properties map.
	 * 
	 * This is useful when dealing with old format templates.
	 */
	public final static void print(GroovyTemplateNode[] nodes, Map properties,
			Writer writer) throws IOException {
		// Throws IllegalArgumentException when any of the four delimiter properties is missing.
		GroovyTemplateFormat format = GroovyTemplateFormat.fromLegacyMap(properties);
		print(nodes, writer, format);
	}

	public final static void print(GroovyTemplateNode[] nodes, Writer writer)
			throws IOException {
		print(nodes, writer, DEFAULT_FORMAT);
	}

	public final static void print(GroovyTemplateNode[] nodes, Writer writer,
			GroovyTemplateFormat format) throws IOException {
		// The header line names the directive type and lists the four delimiters, separated by a
		// comma and a space, ending with the platform line separator. With the defaults it lists
		// <%, %>, <%=, %>.
		if (!format.hideDelimitersDirective) {
			writer.write("#?");
			writer.write(GroovyTemplateParser.getDelimitersDirectiveType()
					.getName()
					+ " ");
			writer.write(format.sectStartDelimiter);
			writer.write(", ");
			writer.write(format.sectEndDelimiter);
			writer.write(", ");
			writer.write(format.exprStartDelimiter);
			writer.write(", ");
			writer.write(format.exprEndDelimiter);
			writer.write(SystemUtils.LINE_SEPARATOR);
		}
		for (int i = 0; i < nodes.length; i++) {
			// Raw text is written as is, while EXPAND_START and EXPAND_END nodes match no case and
			// are written as nothing.
			switch (nodes[i].getType()) {
				case GroovyTemplateNode.SECTION:
					writer.write(format.sectStartDelimiter);
					writer.write(nodes[i].getContent());
					writer.write(format.sectEndDelimiter);
					break;
					
				case GroovyTemplateNode.EXPRESSION:
					writer.write(format.exprStartDelimiter);
					writer.write(nodes[i].getContent());
					writer.write(format.exprEndDelimiter);
					break;
					
				case GroovyTemplateNode.RAW_TEXT:
					writer.write(nodes[i].getContent());
					break;
			}
		}
	}

}
