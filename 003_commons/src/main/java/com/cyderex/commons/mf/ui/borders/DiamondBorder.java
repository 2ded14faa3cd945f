/*
 * A margin border that strokes a diamond outline inside the figure bounds, in a fixed colour and
 * optionally shifted by an offset. Its size serves both as the margin on every side and as the
 * line width. getShape supplies a matching Diamond figure.
 */
package com.cyderex.commons.mf.ui.borders;

import com.cyderex.commons.mf.ui.figures.Diamond;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

final class DiamondBorder extends MarginBorder implements IMFBorder {

	private final org.eclipse.draw2d.geometry.Point offset;
	private final int size;
	private final Color fgColor;

	public DiamondBorder(final int size, final Color fgColor,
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
			// Works on a new PrecisionRectangle, so the shift and shrink below do not touch the
			// figure's bounds.
			final PrecisionRectangle r = new PrecisionRectangle(figure
					.getBounds());
			// A null offset leaves the diamond unshifted.
			if (this.offset != null) {
				r.translate(this.offset);
			}
			// Width and height each shrink by 2. For bounds (0,0,20,20) this gives (0,0,18,18),
			// centre (9,9), and vertices (9,0), (18,9), (9,18), (0,9).
			r.resize(new Dimension(-2, -2));
			graphics.setLineWidth(w);
			graphics.setForegroundColor(this.fgColor);
			final org.eclipse.draw2d.geometry.PointList points = new org.eclipse.draw2d.geometry.PointList();
			final org.eclipse.draw2d.geometry.Point centerPoint = r.getCenter();
			final int centerX = centerPoint.x;
			final int centerY = centerPoint.y;
			points.removeAllPoints();
			// Vertices run top, right, bottom, left, each at the midpoint of a side.
			points.addPoint(centerX, r.y);
			points.addPoint(r.x + r.width, centerY);
			points.addPoint(centerX, r.y + r.height);
			points.addPoint(r.x, centerY);
			graphics.drawPolygon(points);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	public Shape getShape() {
		// Returns a new Diamond on each call.
		return new Diamond();
	}
}
