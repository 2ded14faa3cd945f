package com.cyderex.commons.mf.ui.editors.script.format;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.jface.text.formatter.IFormattingStrategy;

/**
 * A formatting strategy for generation, runtime and DSL tags: whitespace between the tag name
 * and its attributes is collapsed to single spaces (quoted values are kept as they are), and a
 * tag that does not start a line is moved to a new line at the indentation.
 */
public class TagFormattingStrategy implements IFormattingStrategy {

	public void formatterStarts(String initialIndentation) {
	}

	public String format(String content, boolean isLineStart, String indentation, int[] positions) {
		// As for text, empty indentation leaves the content untouched.
		if (indentation.length() == 0) {
			return content;
		}
		StringBuilder tag = new StringBuilder();
		char quote = 0;
		boolean space = false;
		for (char c : content.trim().toCharArray()) {
			if (quote == 0 && Character.isWhitespace(c)) {
				space = true;
				continue;
			}
			if (space) {
				// No space is kept before the end of the tag: "<a x='1' >" becomes "<a x='1'>".
				if (c != '>' && !(c == '/' && tag.length() > 0)) {
					tag.append(' ');
				}
				space = false;
			}
			// A quote of the other kind inside a value does not close it: in x="it's" the
			// apostrophe stays quoted text.
			if (quote == 0 && (c == '"' || c == '\'')) {
				quote = c;
			} else if (c == quote) {
				quote = 0;
			}
			tag.append(c);
		}
		return isLineStart ? tag.toString() : SystemUtils.LINE_SEPARATOR + indentation + tag;
	}

	public void formatterStops() {
	}
}
