/*
 * Adds no matching logic of its own: both constructors hand the bracket pairs to JFace's
 * DefaultCharacterPairMatcher, and the no-argument one uses BRACKETS.
 */
package com.cyderex.commons.mf.ui.editors.script.helpers;

import org.eclipse.jface.text.source.DefaultCharacterPairMatcher;

/**
 * Finds the bracket matching the one before an offset of a script, counting only the brackets
 * of the same partition, so that a bracket in a directive line or a string never matches one of
 * the code.
 */
public class ScriptPairMatcher extends DefaultCharacterPairMatcher {

	/** Braces, parentheses and square brackets, as open/close pairs. */
	private static final char[] BRACKETS = { '{', '}', '(', ')', '[', ']' };

	public ScriptPairMatcher() {
		this(BRACKETS);
	}

	/**
	 * @param pairs the characters to match, as open/close pairs
	 */
	public ScriptPairMatcher(char[] pairs) {
		super(pairs);
	}
}
