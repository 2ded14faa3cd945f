package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * A Border which draws some characters in corners. The location of these
 * characters is in: <li>Top Left</li>
 * <li>Top Right</li>
 * <li>Bottom Left</li>
 * <li>Bottom Right</li>
 */
public class VerticalSignBorder extends AbstractSignBorder {

	/**
	 * Text origins of the last painted signs, ordered top left, bottom left, top right, bottom
	 * right. Each entry stays null until that corner is painted with a non-zero char.
	 */
	private Point[] locations = new Point[4];

	/**
	 * Creates a border
	 * 
	 * @param verticalSides
	 *            the inset of the top side, and at least 14 of the right side
	 * @param horizontalSides
	 *            the inset of the left and bottom sides
	 * @param fgColor
	 *            the color used to draw the signs
	 */
	public VerticalSignBorder(int verticalSides, int horizontalSides,
			Color fgColor) {
		super(horizontalSides, verticalSides, horizontalSides, Math.max(
				verticalSides, 14), fgColor);
	}

	public void paint(IFigure figure, Graphics g, Insets insets) {
		g.setLineStyle(SWT.LINE_SOLID);
		g.setLineWidth(1);
		g.setForegroundColor(fgColor);
		int dw = (getInsets(figure).left - 12) / 2;
		// dh adds the whole top inset, so the bottom-left and top-right boxes sit further from
		// their edges. For left 20 and top 10, dw is 4 and dh is 14.
		int dh = dw + getInsets(figure).top;
		Rectangle r = getPaintRectangle(figure, insets);
		if (topLeftChar != (char) 0) {
			Point p = new Point(r.x + dw, r.y + dw);
			g.drawRectangle(p.x, p.y, 12, 12);
			p.translate((12 - topLeftExtents.width) / 2 + 1,
					(12 - topLeftExtents.height) / 2);
			g.drawString(Character.toString(topLeftChar), p);
			locations[0] = p.getCopy();
		}
		if (bottomLeftChar != (char) 0) {
			Point p = new Point(r.x + dw, r.y + r.height - dh - 12);
			g.drawRectangle(p.x, p.y, 12, 12);
			p.translate((12 - bottomLeftExtents.width) / 2 + 1,
					(12 - bottomLeftExtents.height) / 2);
			g.drawString(Character.toString(bottomLeftChar), p);
			locations[1] = p.getCopy();
		}
		if (topRightChar != (char) 0) {
			Point p = new Point(r.x + r.width - 12 - dw, r.y + dh);
			g.drawRectangle(p.x, p.y, 12, 12);
			p.translate((12 - topRightExtents.width) / 2 + 1,
					(12 - topRightExtents.height) / 2);
			g.drawString(Character.toString(topRightChar), p);
			locations[2] = p.getCopy();
		}
		if (bottomRightChar != (char) 0) {
			// The bottom-right box is always 14 pixels in from the paint rectangle's edges,
			// whatever the insets are.
			Point p = new Point(r.x + r.width - 14, r.y + r.height - 14);
			g.drawRectangle(p.x, p.y, 12, 12);
			p.translate((12 - bottomRightExtents.width) / 2 + 1,
					(12 - bottomRightExtents.height) / 2);
			g.drawString(Character.toString(bottomRightChar), p);
			locations[3] = p.getCopy();
		}
	}
	
	/**
	 * Returns the text origin from the most recent paint, or null if that sign has never been
	 * painted.
	 */
	public Point getBottomRightLocation() {
		return locations[3];
	}

}
