/*
 * Paints a translucent black diamond as a shadow, shifted 2 pixels down from a figure's bounds or
 * from the rectangle the figure provides. It reserves 2 pixels at the top and the bottom as
 * insets.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public final class DiamondShadowBorder extends AbstractBorder {

	// offsets of the shadow relative to the figure bounds
	private final static Insets BOREDER_INSETS = new Insets(-2, 0, 2, 0);

	/**
	 * Absolute values give insets of 2 at the top and bottom and 0 at the sides.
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
			// Rectangle.SINGLETON is shared scratch space, so only the values are copied into it.
			rect.setBounds(shadowBorderBounds);
			// For bounds (10,10,40,40), translating by (0,2) and growing by (0,0) gives
			// (10,12,40,40). The shadow keeps its size and only moves 2 down.
			rect.translate(-BOREDER_INSETS.left, -BOREDER_INSETS.top);
			rect.resize(BOREDER_INSETS.right + BOREDER_INSETS.left,
					BOREDER_INSETS.bottom + BOREDER_INSETS.top);
			// Vertices are the side midpoints, clockwise from the top; for the example above they
			// are (30,12), (50,32), (30,52), (10,32). Odd sizes are halved with integer division,
			// which rounds down.
			graphics.fillPolygon(new int[] { rect.x + rect.width / 2, rect.y,
					rect.x + rect.width, rect.y + rect.height / 2,
					rect.x + rect.width / 2, rect.y + rect.height, rect.x,
					rect.y + rect.height / 2 });
			graphics.setAlpha(oldAlpha);
			graphics.setBackgroundColor(c);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

}
