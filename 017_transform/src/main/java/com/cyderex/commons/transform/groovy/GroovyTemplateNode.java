/*
 * Holds one parsed template fragment, with its type code, text and source positions, and turns it
 * into Groovy script text. toScript dispatches on the type: raw text and expressions become
 * _out.print calls, sections are copied as code, and the two expand markers open and close atomic
 * regions on the TrackingWriter. Section and expression text is bracketed with startNormal and
 * endNormal only when both positions are set.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.TrackingWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * A template fragment
 */
public final class GroovyTemplateNode {

	/** A raw text chunk of a <em>template</em>. */
	public static final int RAW_TEXT = 0;
	
	/** A <em>section</em> of a <em>template</em>. */
	public static final int SECTION =  1;
	
	/** An <em>expression</em> of a <em>template</em>. */
	public static final int EXPRESSION = 2;
	
	public static final int EXPAND_START = 3;
	
	public static final int EXPAND_END = 4;
	
	private int type;
	private String content;
	private Position start;
	private Position end;

	public GroovyTemplateNode(int type, String content, Position start,
			Position end) {
		this.type = type;
		this.content = content;
		this.start = start;
		this.end = end;
	}

	public final String getContent() {
		return content;
	}

	public final int getType() {
		return type;
	}

	public final Position getStartPosition() {
		return start;
	}

	public final Position getEndPosition() {
		return end;
	}
	
	public final void toScript(TrackingWriter writer) throws IOException {
		// Empty fragments write nothing, while expand markers carry no content and are always
		// passed on.
		if (type != EXPAND_START && type != EXPAND_END && content.length() == 0) {
			return;
		}
		switch (type) {
			case RAW_TEXT:
				rawTextToScript(writer);
				break;
				
			case SECTION:
				sectionToScript(writer);
				break;
				
			case EXPRESSION:
				expressionToScript(writer);
				break;
				
			case EXPAND_START:
				writer.startAtomic(start);
				break;
				
			case EXPAND_END:
				writer.endAtomic(end);
				break;
		}
	}
	
	private final void rawTextToScript(Writer writer) throws IOException {
		// A raw text node: emitted as an escaped string printed on _out
		int length = content.length();
		final String OUT_PROLOGUE = "_out.print(\"";
		final String OUT_EPILOGUE = "\");";
		
		writer.write(OUT_PROLOGUE);
		
		for (int i = 0; i < length; i++) {
			char c = content.charAt(i);
			// Quote, backslash and dollar are escaped so the text stays a literal inside the
			// double-quoted Groovy string, where $ would otherwise start interpolation.
			if (c == '"' || c == '\\' || c == '$') {
				writer.write('\\');
			}
			if (c == '\n' || c == '\r') {
				// A CR followed by LF is consumed as one line break, and every line break is
				// written as the two-character escape backslash-n, keeping the printed string on
				// one script line.
				if (c == '\r' && (i < (length - 1)) 
						&& content.charAt(i + 1) == '\n') {
					i++;
				}
				writer.write("\\n");
			} else {
				writer.write(c);
			}
		}
		writer.write(OUT_EPILOGUE);
	}

	private final void expressionToScript(TrackingWriter writer)
			throws IOException {
		int length = content.length();
		String expressionEval = "${expressionFilter.call(";
		String expressionPrg = ")}";
		// The expression text goes unescaped inside ${expressionFilter.call(...)}, so it runs as
		// Groovy code and its filtered result is printed.
		writer.write("_out.print(\"" + expressionEval);
		if (start != null && end != null) {
			writer.startNormal(start);
		}
		for (int i = 0; i < length; i++) {
			char c = content.charAt(i);
			// Line breaks are dropped from the script and reported to the writer through delta
			// instead, with 2 for a CR LF pair and 1 for a lone CR or LF.
			if (c == '\n' || c == '\r') {
				if (c == '\r') {
					if (i < (length - 1) && content.charAt(i + 1) == '\n') {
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
		if (start != null && end != null) {
			writer.endNormal(end);
		}
		writer.write(expressionPrg + "\");\n");
	}

	private final void sectionToScript(TrackingWriter writer)
			throws IOException {
		// A section node. Just append its content
		int length = content.length();
		if (start != null && end != null) {
			writer.startNormal(start);
		}
		for (int i = 0; i < length; i++) {
			char c = content.charAt(i);
			writer.write(c);
		}
		if (start != null && end != null) {
			writer.endNormal(end);
		}
		// Terminates the statement on its own line
		writer.write(";\n");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(type).append("] ");
		if (start != null && end != null) {
			sb.append(start.toString()).append("-").append(end.toString()).append(
					" ");
		} else {
			sb.append("...... ");
		}
		sb.append(content.substring(0, Math.min(content.length(), 40)));
		return sb.toString();
	}

}
