/*
 * Paints a translucent black oval a little larger than, and below, a figure's bounds as a shadow,
 * and reserves that spread as the border insets.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public final class CircleShadowBorder extends AbstractBorder {

	// offsets of the shadow relative to the figure bounds
	private final static Insets BOREDER_INSETS = new Insets(-1, 2, 3, 2);

	/**
	 * Absolute values give non-negative insets: top 1, left 2, bottom 3, right 2.
	 */
	private final static Insets INSETS = new Insets(Math
			.abs(BOREDER_INSETS.top), Math.abs(BOREDER_INSETS.left), Math
			.abs(BOREDER_INSETS.bottom), Math.abs(BOREDER_INSETS.right));

	@Override
	public Insets getInsets(IFigure figure) {
		return INSETS;
	}

	@Override
	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		graphics.pushState();
		try {
			final Color c = graphics.getBackgroundColor();
			final int oldAlpha = graphics.getAlpha();
			// Alpha drops to a thirteenth in integer steps, for example 255 becomes 19.
			graphics.setAlpha(oldAlpha / 13);
			graphics.setBackgroundColor(ColorConstants.black);
			// draw shadow
			final Rectangle rect = Rectangle.SINGLETON;
			Rectangle shadowBorderBounds = null;
			// A ShadowBorderBoundsProvider figure chooses the rectangle; any other figure uses its
			// own bounds.
			if (figure instanceof BorderProvider.ShadowBorderBoundsProvider) {
				shadowBorderBounds = ((BorderProvider.ShadowBorderBoundsProvider) figure)
						.getShadowBorderBounds();
			} else {
				shadowBorderBounds = figure.getBounds();
			}
			if (shadowBorderBounds == null) {
				// Returning here still runs the finally block, so the graphics state is restored.
				return;
			}
			shadowBorderBounds = shadowBorderBounds.getCopy();
			// Rectangle.SINGLETON is shared scratch space, so only the values are copied into it,
			// and it must not be kept past this call.
			rect.setBounds(shadowBorderBounds);
			// For bounds (10,10,40,40), translating by (-2,+1) and growing by (4,2) gives
			// (8,11,44,42). The oval reaches 2 further left and right, starts 1 lower and ends 3
			// lower.
			rect.translate(-BOREDER_INSETS.left, -BOREDER_INSETS.top);
			rect.resize(BOREDER_INSETS.right + BOREDER_INSETS.left,
					BOREDER_INSETS.bottom + BOREDER_INSETS.top);
			graphics.fillOval(rect);
			graphics.setAlpha(oldAlpha);
			graphics.setBackgroundColor(c);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

}
