/*
 * A black Label whose truncation can be switched off. When it is off, getSubStringText returns the
 * full text, so the whole name is painted instead of the shortened form.
 */
package com.cyderex.bpm.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Color;

/**
 * A name written on or beside a BPM figure; the truncation with "..." can be switched off (the
 * task names wrap on several labels instead).
 */
public class FigureNameLabel extends Label {

	public static final Color FG_COLOR = ColorConstants.black;

	private boolean useTruncationString = true;

	public FigureNameLabel() {
		setForegroundColor(FG_COLOR);
	}

	public final void setUseTruncationString(boolean useTruncationString) {
		this.useTruncationString = useTruncationString;
		// Revalidates so the layout runs again with the new text width.
		revalidate();
	}

	@Override
	public String getSubStringText() {
		return useTruncationString ? super.getSubStringText() : getText();
	}
}
