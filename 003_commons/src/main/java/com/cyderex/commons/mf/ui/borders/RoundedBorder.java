/*
 * Paints a rounded rectangle outline of a given line width and corner radius inside a 5-pixel
 * margin, optionally shifted by an offset and optionally backed by a fill colour, and supplies a
 * RoundedRectangle shape to match.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

final class RoundedBorder extends MarginBorder implements IMFBorder {

	private final Point offset;

	private final int radius;

	private final int size;

	private final Color fgColor;

	private final Color bgColor;

	public RoundedBorder(int radius, int size, final Color fgColor, final Color bgColor, final Point offset) {
		super( 5 );
		this.size = size;
		this.radius = radius;
		this.fgColor = fgColor;
		this.bgColor = bgColor;
		this.offset = offset;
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

	public final void paint( IFigure f, Graphics g, Insets insets ) {
		g.setAntialias( SWT.ON );
		final PrecisionRectangle r = new PrecisionRectangle( getPaintRectangle( f, insets ) );
		if (offset != null) r.translate(offset);
		// Moves the rectangle up and left by half the line width, integer-divided, then shrinks it
		// by the same half on every side, so the top-left corner stays put while width and height
		// each lose two halves; size 3 keeps x and y and takes 2 off each dimension.
		r.translate(new Point(-size / 2, -size / 2));
		r.expand( -(int)Math.floor(size / 2d), -(int)Math.floor(size / 2d) );
		g.setForegroundColor( fgColor );
		if (bgColor != null)
		{
			g.setBackgroundColor(bgColor);
			// The background is laid down as four straight bands radius + 1 deep between the
			// corners, and the corner arcs below fill the rounded corners.
			g.fillRectangle((int)r.preciseX, (int)r.preciseY + radius, radius + 1, (int)r.preciseHeight - radius - radius + 1);
			g.fillRectangle((int)(r.preciseX + r.preciseWidth - radius), (int)r.preciseY + radius, radius + 1, (int)r.preciseHeight - radius - radius + 1);
			g.fillRectangle((int)r.preciseX + radius, (int)r.preciseY, (int)r.preciseWidth - radius - radius + 1, radius + 1);
			g.fillRectangle((int)r.preciseX + radius, (int)(r.preciseY + r.preciseHeight - radius), (int)r.preciseWidth - radius - radius + 1, radius + 1);
			// This condition always holds, so the quarter-circle corners, each 2 * radius + 1
			// across, are filled whenever a background colour is set: top-left from 90 degrees,
			// top-right from 0, bottom-right from 270, bottom-left from 180.
			if ("".equals("")) {	
				g.fillArc((int)r.preciseX, (int)r.preciseY, radius + radius + 1, radius + radius + 1, 90, 90);
				g.fillArc((int)(r.preciseX + r.preciseWidth - radius - radius), (int)r.preciseY, radius + radius + 1, radius + radius + 1, 0, 90);
				g.fillArc((int)(r.preciseX + r.preciseWidth - radius - radius), (int)(r.preciseY + r.preciseHeight - radius - radius), radius + radius + 1, radius + radius + 1, 270, 90);
				g.fillArc((int)r.preciseX, (int)(r.preciseY + r.preciseHeight - radius - radius), radius + radius + 1, radius + radius + 1, 180, 90);	
			}
		}
		// drawRoundRectangle takes the full width and height of the corner arc, hence twice the
		// radius.
		final int diameter = radius * 2;
		g.setLineWidth( size );
		g.drawRoundRectangle( r, diameter, diameter );
	}

	public Shape getShape() {
		return new RoundedRectangle();
	}

}
