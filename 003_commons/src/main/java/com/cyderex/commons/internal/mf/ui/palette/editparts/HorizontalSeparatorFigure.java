/*
 * Paints a two-pixel etched divider as a vertical line pair centred in a figure of fixed width,
 * whose height comes from the layout's hint. The figure's constants also size the vertical
 * separator.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Separator between the entries of a horizontal palette: an etched vertical line (dark, then
 * light) in the middle of a narrow figure as tall as the strip.
 */
public class HorizontalSeparatorFigure extends Figure {

	/**
	 * The width here, and the height of VerticalSeparatorFigure, which reuses it.
	 */
	static final int THICKNESS = 7;

	static final int MARGIN = 3;

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// A height hint of -1 means no hint. Math.max turns it into 0 rather than a negative
		// height.
		return new Dimension(THICKNESS, Math.max(hHint, 0));
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		Rectangle r = getBounds();
		// The dark line sits at the centre and the light one just right of it, which gives the
		// etched look.
		int x = r.x + r.width / 2;
		graphics.setForegroundColor(ColorConstants.buttonDarker);
		// The line stops MARGIN short of each end. With y = 10 and height 20, bottom() is 30, so
		// the line runs from y 13 to y 26.
		graphics.drawLine(x, r.y + MARGIN, x, r.bottom() - MARGIN - 1);
		graphics.setForegroundColor(ColorConstants.buttonLightest);
		graphics.drawLine(x + 1, r.y + MARGIN, x + 1, r.bottom() - MARGIN - 1);
	}
}
