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
public class SignBorder extends AbstractSignBorder {

	/**
	 * Creates a border
	 * 
	 * @param allsides
	 *            the inset of every side, at least 14
	 * @param fgColor
	 *            the color used to draw the signs
	 */
	public SignBorder(int allsides, Color fgColor) {
		// Every inset is raised to at least 14 so the 12-pixel sign box fits, e.g. 10 becomes 14.
		super(Math.max(allsides, 14), Math.max(allsides, 14),
				Math.max(allsides, 14), Math.max(allsides, 14), fgColor);
	}

	public void paint(IFigure figure, Graphics g, Insets insets) {
		g.setLineStyle(SWT.LINE_SOLID);
		g.setLineWidth(1);
		g.setForegroundColor(fgColor);
		// dw and dh centre the 12-pixel box in the left and top insets. For an inset of 20, (20 -
		// 12) / 2 = 4.
		int dw = (getInsets(figure).left - 12) / 2;
		int dh = (getInsets(figure).top - 12) / 2;
		Rectangle r = getPaintRectangle(figure, insets);
		// A zero char means there is no sign in that corner, so nothing is drawn there.
		if (topLeftChar != (char) 0) {
			Point p = new Point(r.x + dw, r.y + dw);
			g.drawRectangle(p.x, p.y, 12, 12);
			// The character is centred in the box using its extents, then shifted one pixel right.
			p.translate((12 - topLeftExtents.width) / 2 + 1,
					(12 - topLeftExtents.height) / 2);
			g.drawString(Character.toString(topLeftChar), p);
		}
		if (bottomLeftChar != (char) 0) {
			Point p = new Point(r.x + dw, r.y + r.height - dh - 12);
			g.drawRectangle(p.x, p.y, 12, 12);
			p.translate((12 - bottomLeftExtents.width) / 2 + 1,
					(12 - bottomLeftExtents.height) / 2);
			g.drawString(Character.toString(bottomLeftChar), p);
		}
		if (topRightChar != (char) 0) {
			Point p = new Point(r.x + r.width - 12 - dh, r.y + dw);
			g.drawRectangle(p.x, p.y, 12, 12);
			p.translate((12 - topRightExtents.width) / 2 + 1,
					(12 - topRightExtents.height) / 2);
			g.drawString(Character.toString(topRightChar), p);
		}
		if (bottomRightChar != (char) 0) {
			Point p = new Point(r.x + r.width - 12 - dh, r.y + r.height - dh
					- 12);
			g.drawRectangle(p.x, p.y, 12, 12);
			p.translate((12 - bottomRightExtents.width) / 2 + 1,
					(12 - bottomRightExtents.height) / 2);
			g.drawString(Character.toString(bottomRightChar), p);
		}

	}

}
