/*
 * Paints a rectangular outline of a given line width inside a fixed 5-pixel margin, optionally
 * filling the margin band with a background colour, and supplies a matching RectangleFigure shape.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

final class RectangleBorder extends MarginBorder implements IMFBorder {

	private static final int INSET = 5;

	private int size;

	private Color fgColor;

	private Color bgColor;

	public RectangleBorder( int size, Color fgColor, Color bgColor ) {
		super( INSET );
		this.size = size;
		this.fgColor = fgColor;
		this.bgColor = bgColor;
	}

	/**
	 * @see org.eclipse.draw2d.MarginBorder#isOpaque()
	 */
	public final boolean isOpaque() {
		return true;
	}

	public final int getWidth() {
		return size;
	}

	public final void paint(IFigure f, Graphics g, Insets insets) {
		Rectangle r = getPaintRectangle(f, insets);
		// Shrinks by one pixel so the outline's right and bottom edges fall inside the figure,
		// then clips all painting to that area.
		r.resize(-1, -1);
		g.clipRect(r);

		g.setForegroundColor(fgColor);
		if (bgColor != null)
		{
			g.setBackgroundColor(bgColor);
			// Fills four bands INSET + 1 pixels deep along the left, right, top and bottom; for r
			// = (0, 0, 99, 49) the right band starts at x 94 and is six pixels wide.
			g.fillRectangle(r.x, r.y, INSET + 1, r.height + 1);
			g.fillRectangle(r.x + r.width - INSET, r.y, INSET + 1, r.height + 1);
			g.fillRectangle(r.x + INSET, r.y, r.width - 2 * INSET + 1, INSET + 1);
			g.fillRectangle(r.x + INSET, r.y + r.height - INSET, r.width - 2 * INSET + 1, INSET + 1);
		}
		g.setLineWidth(size);
		g.drawRectangle(r);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.borders.IMFBorder#getShape()
	 */
	public Shape getShape() {
			return new RectangleFigure();
	}

}
