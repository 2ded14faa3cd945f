package com.cyderex.commons.mf.ui.editors.script.format;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.jface.text.formatter.IFormattingStrategy;

/**
 * A formatting strategy that puts the trimmed content on its own line,
 * followed by the indentation.
 */
public class TextFormattingStrategy implements IFormattingStrategy{
	
	/**
	 * @see org.eclipse.jface.text.formatter.IFormattingStrategy#formatterStarts(java.lang.String)
	 */
	public void formatterStarts(String initialIndentation) {
	}

	/**
	 * @see org.eclipse.jface.text.formatter.IFormattingStrategy#format(java.lang.String, boolean, java.lang.String, int[])
	 */
	public String format(String content, boolean isLineStart, String indentation, int[] positions) {
		// Empty indentation returns the content untouched, spaces included. Otherwise "  a " with
		// indentation "\t" becomes a separator, then "a", then a separator, then "\t".
		if (indentation.length() == 0) {
			return content;
		}
		return SystemUtils.LINE_SEPARATOR + content.trim()+ SystemUtils.LINE_SEPARATOR + indentation;
	}

	/**
	 * @see org.eclipse.jface.text.formatter.IFormattingStrategy#formatterStops()
	 */
	public void formatterStops() {
	}

}
