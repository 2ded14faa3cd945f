/*
 * A StyledString whose text is set once at construction through the superclass append with no
 * styler, bypassing this class's own no-op override. Every later append, insert or setStyle call
 * returns without change, and getStyleRanges always reports no ranges.
 */
package com.cyderex.commons.mf.ui.views;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.StyleRange;

public class ImmutableStyledString extends StyledString {

	private static final StyleRange[] EMPTY = new StyleRange[0];

	public ImmutableStyledString(String string) {
		super.append(string, null);
	}

	@Override
	public StyledString append(StyledString string) {
		return this;
	}

	@Override
	public StyledString append(String string, Styler styler) {
		return this;
	}

	@Override
	public StyledString append(char[] chars, Styler styler) {
		return this;
	}

	@Override
	public StyledString insert(char ch, int offset) throws StringIndexOutOfBoundsException {
		return this;
	}

	@Override
	public void setStyle(int offset, int length, Styler styler) throws StringIndexOutOfBoundsException {
	}

	@Override
	public StyleRange[] getStyleRanges() {
		return EMPTY;
	}

}
