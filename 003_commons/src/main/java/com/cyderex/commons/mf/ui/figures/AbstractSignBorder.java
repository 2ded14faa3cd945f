/*
 * Margin border base that stores one sign character per corner, plus that character's size
 * measured in the bold font, so subclasses can read the glyph size from the extents fields instead
 * of measuring it themselves. A corner setter measures again only when the character changes to a
 * non-NUL value. The foreground colour is fixed at construction.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.startup.commons.FontHelper;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

/**
 * Abstract margin border showing sign characters at its corners.
 */
public abstract class AbstractSignBorder extends MarginBorder {
	/**
	 * The NUL character '\0' means no sign at that corner, and the setters skip measuring it.
	 */
	protected char topLeftChar, topRightChar, bottomRightChar, bottomLeftChar;

	/**
	 * Each extent stays null until its corner first gets a non-NUL sign. Setting a corner back to
	 * '\0' leaves the old size in the field, so readers must check the character, not the extent.
	 */
	protected Dimension topLeftExtents, topRightExtents, bottomRightExtents,
			bottomLeftExtents;

	protected Color fgColor;

	public AbstractSignBorder(int t, int l, int b, int r, Color fgColor) {
		super(t, l, b, r);
		this.fgColor = fgColor;
	}

	public void setBottomLeftChar(char bottomLeftChar) {
		// Returning early on an unchanged character avoids measuring the same glyph again.
		if (bottomLeftChar == this.bottomLeftChar) {
			return;
		}
		this.bottomLeftChar = bottomLeftChar;
		if (bottomLeftChar != '\0') {
			bottomLeftExtents = getStringExtents(bottomLeftChar);
		}
	}

	public void setBottomRightChar(char bottomRightChar) {
		if (bottomRightChar == this.bottomRightChar) {
			return;
		}
		this.bottomRightChar = bottomRightChar;
		if (bottomRightChar != '\0') {
			bottomRightExtents = getStringExtents(bottomRightChar);
		}
	}

	public void setTopLeftChar(char topLeftChar) {
		if (topLeftChar == this.topLeftChar) {
			return;
		}
		this.topLeftChar = topLeftChar;
		if (topLeftChar != '\0') {
			topLeftExtents = getStringExtents(topLeftChar);
		}
	}

	public void setTopRightChar(char topRightChar) {
		if (topRightChar == this.topRightChar) {
			return;
		}
		this.topRightChar = topRightChar;
		if (topRightChar != '\0') {
			topRightExtents = getStringExtents(topRightChar);
		}
	}

	protected Dimension getStringExtents(char signChar) {
		return FigureUtilities.getStringExtents(Character.toString(signChar),
				FontHelper.BOLD_FONT);
	}
}
