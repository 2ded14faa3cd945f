/*
 * Paints a two-pixel etched divider as a horizontal line pair centred in a figure of fixed height,
 * whose width comes from the layout's hint. It borrows its thickness and margin from
 * HorizontalSeparatorFigure, so both separators stay alike.
 */
package com.cyderex.commons.internal.mf.ui.palette.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Separator between the entries of a vertical palette: an etched horizontal line (dark, then
 * light) in the middle of a low figure as wide as the strip.
 */
public class VerticalSeparatorFigure extends Figure {

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// A width hint of -1 means no hint and becomes 0. The height is the shared THICKNESS.
		return new Dimension(Math.max(wHint, 0), HorizontalSeparatorFigure.THICKNESS);
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		Rectangle r = getBounds();
		int y = r.y + r.height / 2;
		int margin = HorizontalSeparatorFigure.MARGIN;
		graphics.setForegroundColor(ColorConstants.buttonDarker);
		// With x = 0 and width 40, right() is 40, so the line spans x 3 to 36. The light line
		// repeats it one pixel lower.
		graphics.drawLine(r.x + margin, y, r.right() - margin - 1, y);
		graphics.setForegroundColor(ColorConstants.buttonLightest);
		graphics.drawLine(r.x + margin, y + 1, r.right() - margin - 1, y + 1);
	}
}
