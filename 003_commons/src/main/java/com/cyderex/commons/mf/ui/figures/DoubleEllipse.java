/*
 * An ellipse of fixed size that can draw a second, inner ellipse inset by a configurable distance,
 * with its own fill and outline colors.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class DoubleEllipse extends Ellipse {

	public static final int DEFAULT_DISTANCE = 2;
	/**
	 * False by default, so only the outer ellipse paints until setInnerVisible(true) is called.
	 */
	private boolean innerVisible;
	/**
	 * A null inner background skips the inner fill, and a null inner foreground skips the inner
	 * outline.
	 */
	private Color innerBgColor = ColorConstants.white;
	private Color innerFgColor = ColorConstants.black;
	private int distance;
	private Dimension preferredEllipseSize;

	public DoubleEllipse(final Dimension size) {
		super();
		setOpaque(true);
		setEllipseSize(size);
		setDistance(DEFAULT_DISTANCE);
	}

	/**
	 * Returns the preferred ellipse size.
	 * @return preferredEllipseSize
	 */
	public Dimension getPreferredEllipseSize() {
		return preferredEllipseSize;
	}

	public final void setInnerVisible(final boolean innerVisible) {
		this.innerVisible = innerVisible;
	}

	public final void setInnerBackgroundColor(final Color innerBgColor) {
		this.innerBgColor = innerBgColor;
	}

	public final void setInnerForegroundColor(final Color innerFgColor) {
		this.innerFgColor = innerFgColor;
	}

	public final void setDistance(final int distance) {
		this.distance = distance;
	}

	@Override
	public final void paintFigure(final Graphics graphics) {
		// The outer ellipse paints first, and the inner one is drawn over it.
		super.paintFigure(graphics);

		if (!innerVisible) {
			return;
		}

		graphics.pushState();
		try {
			// The distance is taken off every side; bounds (0,0,20,20) with distance 2 give
			// (2,2,16,16).
			final Rectangle r = Rectangle.SINGLETON;
			r.setBounds(getBounds());
			r.x += distance;
			r.y += distance;
			r.width -= distance;
			r.width -= distance;
			r.height -= distance;
			r.height -= distance;

			if (innerBgColor != null) {
				graphics.setBackgroundColor(innerBgColor);
				graphics.fillOval(r);
			}
			if (innerFgColor != null) {
				// drawOval covers one pixel more than the given width and height, so both shrink
				// by one to keep the outline inside the fill.
				r.width--;
				r.height--;
				final int lineWidth = getLineWidth();
				// Keeps wider lines inside the rectangle; a line width of 3 shrinks each side by
				// 1, and a width of 1 by 0.
				r.shrink((lineWidth - 1) / 2, (lineWidth - 1) / 2);
				graphics.setForegroundColor(innerFgColor);
				graphics.drawOval(r);
			}
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	/**
	 * Sets the ellipse size, used as preferred, minimum and maximum size.
	 */
	public void setEllipseSize(final Dimension size) {
		preferredEllipseSize = size.getCopy();
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}

}
