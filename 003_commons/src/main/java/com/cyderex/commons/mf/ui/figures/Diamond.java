/*
 * Draws a diamond whose corners are the edge midpoints of the figure's bounds, inset by one pixel;
 * fill and outline share the same computed points.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Just like Polygon but without any attached points
 * @see Polygon
 */
public class Diamond extends Shape {

	/**
	 * One static list shared by every instance and rebuilt on each call, so the returned points
	 * hold only until the next paint.
	 */
	private static PointList POINTS_SINGLETON = new PointList();
	
	public Diamond() {
		super();
		setOpaque(true);
	}
	
	/**
	 * The given size becomes the preferred, minimum and maximum size, which fixes the shape's
	 * size.
	 */
	public Diamond(final Dimension size) {
		this();
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}
	
	private PointList getShapePoints() {
		// A shared scratch rectangle, loaded with a copy of the bounds so the figure's own bounds
		// stay untouched.
		Rectangle r = Rectangle.SINGLETON;
		r.setBounds(getBounds());
		r.x++;
		r.y++;
		r.width -= 2;
		r.height -= 2;
		int centerX = r.getCenter().x;
		int centerY = r.getCenter().y;
		POINTS_SINGLETON.removeAllPoints();
		// Bounds (0,0,10,10) give r (1,1,8,8) and centre (5,5), so the points are (5,1), (9,5),
		// (5,9) and (1,5).
		POINTS_SINGLETON.addPoint(centerX, r.y);
		POINTS_SINGLETON.addPoint(r.x + r.width, centerY);
		POINTS_SINGLETON.addPoint(centerX, r.y + r.height);
		POINTS_SINGLETON.addPoint(r.x, centerY);
		return POINTS_SINGLETON;
	}
	
	/**
	 * @see Shape#fillShape(Graphics)
	 */
	protected void fillShape(final Graphics graphics) {
		graphics.fillPolygon(getShapePoints());
	}

	/**
	 * @see Shape#outlineShape(Graphics)
	 */	
	protected void outlineShape(final Graphics graphics) {
		graphics.drawPolygon(getShapePoints());
	}

}
