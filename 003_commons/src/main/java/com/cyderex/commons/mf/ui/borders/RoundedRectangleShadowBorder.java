/*
 * Paints a translucent black rounded rectangle slightly larger than the figure as a drop shadow,
 * and reports the absolute values of the shadow's offsets as its insets.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public final class RoundedRectangleShadowBorder extends AbstractBorder {

	/**
	 * Offsets in draw2d order top, left, bottom, right; the negative top moves the shadow's top
	 * edge down one pixel instead of out.
	 */
	private static final Insets BORDER_INSETS = new Insets(-1, 1, 2, 1);

	private static final Insets INSETS = new Insets(Math.abs(BORDER_INSETS.top), Math.abs(BORDER_INSETS.left), Math.abs(BORDER_INSETS.bottom),
			Math.abs(BORDER_INSETS.right));

	private int arcSize;

	public RoundedRectangleShadowBorder(int arcSize) {
		this.arcSize = arcSize;
	}

	/**
	 * Defines the Insets taken up by the Shadow Border.
	 * The returned Insets are absolute values with eliminated plus/minus signs.
	 */
	public Insets getInsets(IFigure figure) {
		return INSETS;
	}

	/**
	 * Paints the border.
	 * 
	 */
	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		graphics.pushState();
		try
		{

			Color oldColor = graphics.getBackgroundColor();
			int oldAlpha = graphics.getAlpha();
	 
			// Cuts the current alpha to a thirteenth; full alpha 255 becomes 19.
			graphics.setAlpha(oldAlpha / 13);
			graphics.setBackgroundColor(ColorConstants.black);

			// draw shadow
			Rectangle rect = Rectangle.SINGLETON;
	 
			Rectangle shadowBorderBounds = null;
			// Figures implementing ShadowBorderBoundsProvider choose the shadow's bounds, others
			// use their own bounds, and a null result paints nothing.
			if (figure instanceof BorderProvider.ShadowBorderBoundsProvider) {
				shadowBorderBounds = ((BorderProvider.ShadowBorderBoundsProvider)figure).getShadowBorderBounds();
			} else {
				shadowBorderBounds = figure.getBounds();
			}
			if (shadowBorderBounds == null) return;
			shadowBorderBounds = shadowBorderBounds.getCopy();
			
			rect.setBounds(shadowBorderBounds);
	 
			// Shifts left 1 and down 1, then grows by 2 in width and 1 in height: bounds (10, 10,
			// 100, 50) give (9, 11, 102, 51), one pixel out on each side and two below.
			rect.translate(-BORDER_INSETS.left, -BORDER_INSETS.top);
			rect.resize(BORDER_INSETS.right + BORDER_INSETS.left, BORDER_INSETS.bottom + BORDER_INSETS.top);
			graphics.fillRoundRectangle(rect, arcSize, arcSize);
	 
			graphics.setAlpha(oldAlpha);
			graphics.setBackgroundColor(oldColor);
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}
}
