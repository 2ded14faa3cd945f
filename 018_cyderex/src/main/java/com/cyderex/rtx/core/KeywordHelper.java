/*
 * Splits a keyword request path into its data keywords and its page path, both at the last
 * occurrence of the separator, and normalizes keywords for use in such paths.
 */
package com.cyderex.rtx.core;

import org.apache.commons.lang.StringUtils;

/**
 * Keyword URLs: a request path may start with keywords for search engines, navigation
 * keywords and, after a ",", data keywords, each joined by the separator, and the whole part
 * ends with the separator: "red-shoes,model-12-/page4". The page path is what follows the
 * last separator.
 */
public class KeywordHelper {

	private final String separator;

	public KeywordHelper(String separator) {
		this.separator = separator;
	}

	public String getKeywordSeparator() {
		return separator;
	}

	/** Keywords in lower case, every character other than a letter or digit turned into "_". */
	public String[] normalize(String[] keywords) {
		if (keywords == null) {
			return null;
		}
		String[] n = new String[keywords.length];
		for (int i = 0; i < keywords.length; i++) {
			// Example: " Red Shoes!" gives "red_shoes_", and a null keyword gives an empty string.
			String k = StringUtils.trimToEmpty(keywords[i]).toLowerCase();
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < k.length(); j++) {
				char c = k.charAt(j);
				sb.append(Character.isLetterOrDigit(c) ? c : '_');
			}
			n[i] = sb.toString();
		}
		return n;
	}

	/** The data keywords of the path, null if there are none. */
	public String extractDataKeywords(String path) {
		// Example with separator "-": "red-shoes,model-12-/page4" gives "model-12", the text after
		// the first comma up to the last separator. If no comma comes before the last separator,
		// the result is null.
		if (path == null || path.indexOf(separator) < 0) {
			return null;
		}
		String keywords = StringUtils.substringBeforeLast(path, separator);
		return keywords.indexOf(',') < 0 ? null : StringUtils.substringAfter(keywords, ",");
	}

	/** The path without its keywords. */
	public String extractRequestPath(String path) {
		// With separator "-", the same path gives "/page4"; a path without the separator comes
		// back unchanged.
		return path == null || path.indexOf(separator) < 0 ? path : StringUtils.substringAfterLast(path, separator);
	}
}
