/*
 * Stores a set of prefixes in two character tries that share the same root instance: forwardMap
 * follows each prefix from its first character, and backwardMap from its last. Prefixes are added
 * with addPrefix. matchPrefixForward then measures how far the start of a string follows the
 * forward trie. matchPrefixBackward walks the end of a string through the backward trie to locate
 * where a registered prefix begins.
 */
package com.cyderex.generator.helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PrefixMatcher {
	public static final char ID_SEPARATOR_CHAR = '#';

	/**
	 * Depth of this node, meaning the number of characters consumed to reach it; 0 at the root.
	 */
	private int charPos = 0;

	/**
	 * Set on a backward node reached after consuming a prefix's first character, which marks that
	 * a whole prefix has been read from its end.
	 */
	private boolean idStart = false;

	private Map<Character, PrefixMatcher> forwardMap = new HashMap<Character, PrefixMatcher>(2);

	private Map<Character, PrefixMatcher> backwardMap = new HashMap<Character, PrefixMatcher>(2);

	public void addPrefix(String prefix) {
		addForward(prefix);
		addBackward(prefix);
	}

	private void addForward(String prefix) {
		if (prefix.length() > charPos) {
			char c = prefix.charAt(charPos);
			PrefixMatcher nextCharacterMatcher = forwardMap.get(c);
			if (nextCharacterMatcher == null) {
				nextCharacterMatcher = new PrefixMatcher();
				nextCharacterMatcher.charPos = charPos + 1;
				forwardMap.put(c, nextCharacterMatcher);
			}
			nextCharacterMatcher.addForward(prefix);
		}
	}

	private void addBackward(String prefix) {
		// Counts from the end of the prefix, so the root reads the last character and depth n
		// reads the nth character from the end.
		int pos = prefix.length() - charPos - 1;
		if (pos >= 0) {
			char c = prefix.charAt(pos);
			PrefixMatcher previousCharacterMatcher = backwardMap.get(c);
			if (previousCharacterMatcher == null) {
				previousCharacterMatcher = new PrefixMatcher();
				previousCharacterMatcher.charPos = charPos + 1;
				backwardMap.put(c, previousCharacterMatcher);
			}
			if (pos == 0) {
				previousCharacterMatcher.idStart = true;
			}
			previousCharacterMatcher.addBackward(prefix);
		}
	}

	/**
	 * Returns the index of the last '#' read before the walk leaves the trie or the string ends,
	 * or -1. With p1# registered, "p1#a1" gives 2, and "p#x" gives 1, because '#' is recorded
	 * before the failed lookup.
	 */
	public int matchPrefixForward(String string) {
		PrefixMatcher matcher = this;
		int index = -1;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == ID_SEPARATOR_CHAR) {
				index = i;
			}
			matcher = matcher.forwardMap.get(c);
			if (matcher == null) {
				return index;
			}
		}
		return index;
	}

	/**
	 * Index 0 is never read. Example with p1# registered: "x p1#" reads '#', '1' and 'p', reaching
	 * a start node; ' ' has no branch from there, so the method returns 1.
	 */
	public int matchPrefixBackward(String string) {
		PrefixMatcher matcher = this;
		int lastIdStartIndex = -1;
		for (int i = string.length() - 1; i > 0; i--) {
			char c = string.charAt(i);
			if (!matcher.backwardMap.containsKey(c)) {
				if (matcher.idStart) {
					return i;
				}
				return lastIdStartIndex;
			}
			if (matcher.backwardMap.size() == 0) {
				return i;
			}
			matcher = matcher.backwardMap.get(c);
			if (matcher.idStart) {
				if (i == 1) {
					// Elemento di confine non saggio
					return i;
				}
				lastIdStartIndex = i;
			}
		}
		return -1;
	}

	/**
	 * Prints the forward trie with one character per line, indented by its depth.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (Iterator<Character> i = forwardMap.keySet().iterator(); i.hasNext();) {
			Character c = i.next();
			buf.append(StringUtils.repeat(" ", forwardMap.get(c).charPos))
					.append("\\").append(c).append("\n");
			buf.append(forwardMap.get(c).toString());
		}
		return buf.toString();
	}
}
