/*
 * A margin border that strokes an oval inside the figure bounds, in a fixed colour and optionally
 * shifted by an offset. Its size serves both as the margin and as the line width, and getShape
 * supplies a matching Ellipse.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

final class EllipseBorder extends MarginBorder implements IMFBorder {

	private final org.eclipse.draw2d.geometry.Point offset;
	private final int size;
	private final Color fgColor;

	public EllipseBorder(final int size, final Color fgColor,
			final org.eclipse.draw2d.geometry.Point offset) {
		// The margin insets equal size on all four sides.
		super(size);
		this.size = size;
		this.fgColor = fgColor;
		this.offset = offset;
	}

	@Override
	public final boolean isOpaque() {
		return true;
	}

	@Override
	public final int getWidth() {
		return this.size;
	}

	@Override
	public final void paint(final IFigure figure, final Graphics graphics,
			final Insets insets) {
		graphics.pushState();
		try {
			graphics.setAntialias(SWT.ON);
			final int w = this.getWidth();
			// Works on a new PrecisionRectangle, so the shift and shrink do not touch the figure's
			// bounds.
			final PrecisionRectangle r = new PrecisionRectangle(figure
					.getBounds());
			if (this.offset != null) {
				r.translate(this.offset);
			}
			// Shrinking by 2 keeps the oval inside the bounds: a 20x20 figure gives an 18x18 oval.
			r.resize(new Dimension(-2, -2));
			graphics.setLineWidth(w);
			graphics.setForegroundColor(this.fgColor);
			graphics.drawOval(r);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	public Shape getShape() {
		// Returns a new Ellipse on each call.
		return new Ellipse();
	}
}
