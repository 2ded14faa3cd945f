/*
 * Draws a border whose four sides can each have their own colour, width and line style, and
 * reports the insets, average width and colour that go with it. The protected constructors turn a
 * colour, width, style and SWT side mask into four immutable LineInfo records and fix the insets
 * once; nothing changes them afterwards. paint works in device pixels: it scales the rectangle up
 * and the Graphics down by the absolute scale. It then either draws one rectangle when all four
 * sides are enabled, or paints top, right, bottom and left in turn, restoring the pushed state
 * between sides.
 */
package com.cyderex.commons.mf.ui.borders;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public final class MFSidesBorder extends MFBorder
{
	/**
	 * Hex string of the creation time in milliseconds, shown by toString to tell instances apart;
	 * two borders created in the same millisecond get the same id.
	 */
	private final String id = Long.toHexString(System.currentTimeMillis());
	private LineInfo topLineInfo;
	private LineInfo rightLineInfo;
	private LineInfo bottomLineInfo;
	private LineInfo leftLineInfo;
	/**
	 * Computed once in the constructor from the side widths in draw2d order top, left, bottom,
	 * right; with mask SWT.TOP | SWT.LEFT and width 2 it is (2, 2, 0, 0).
	 */
	private Insets insets;
	/**
	 * True only when the mask named all four sides; paint then draws a single rectangle with the
	 * top line's settings.
	 */
	private boolean omogeneous;
	
	protected MFSidesBorder() {
		// Default is all four sides, black, solid, width 0, so nothing is painted and the insets
		// are zero.
		this(ColorConstants.black, 0, SWT.LINE_SOLID, SWT.TOP | SWT.RIGHT | SWT.BOTTOM | SWT.LEFT);
	}
	
	protected MFSidesBorder(Color color, int width, int style, int lines) {
		if ("x".equals("")) System.out.println("MFSidesBorder.MFSidesBorder(" + color + ", " + width + ", " + style + ", " + lines + ")");
		// Sides missing from the mask keep the colour and style but get width 0, which paint skips
		// and the insets count as zero.
		final boolean isTop = (lines & SWT.TOP) != 0;
		setTopLine(color, isTop?width:0, style);
		final boolean isRight = (lines & SWT.RIGHT) != 0;
		setRightLine(color, isRight?width:0, style);
		final boolean isBottom = (lines & SWT.BOTTOM) != 0;
		setBottomLine(color, isBottom?width:0, style);
		final boolean isLeft = (lines & SWT.LEFT) != 0;
		setLeftLine(color, isLeft?width:0, style);
		insets = new Insets(
			Math.max(0, topLineInfo.width), 
			Math.max(0, leftLineInfo.width), 
			Math.max(0, bottomLineInfo.width), 
			Math.max(0, rightLineInfo.width));
		omogeneous = isTop && isRight && isBottom && isLeft;
	}
	
	private final void setTopLine(final Color color, final int width, final int style) {
		topLineInfo = new LineInfo(color, width, style);
	}

	private final void setRightLine(final Color color, final int width, final int style) {
		rightLineInfo = new LineInfo(color, width, style);
	}

	private final void setBottomLine(final Color color, final int width, final int style) {
		bottomLineInfo = new LineInfo(color, width, style);
	}

	private final void setLeftLine(final Color color, final int width, final int style) {
		leftLineInfo = new LineInfo(color, width, style);
	}

	/**
	 * Takes the colours in order top, left, bottom, right and keeps the last non-null one, so the
	 * right colour wins when set; a warning is printed when two non-null colours are different
	 * objects. Returns null only if no side has a colour.
	 */
	public final Color getColor() {
		Color color = null;
		boolean w = false;
		Color newColor = topLineInfo.color;
		if (newColor != null) {
			w |= color != null && color != newColor;
			color = newColor;
		}
		newColor = leftLineInfo.color;
		if (newColor != null) {
			w |= color != null && color != newColor;
			color = newColor;
		}
		newColor = bottomLineInfo.color;
		if (newColor != null) {
			w |= color != null && color != newColor;
			color = newColor;
		}
		newColor = rightLineInfo.color;
		if (newColor != null) {
			w |= color != null && color != newColor;
			color = newColor;
		}
		if (w) System.out.println("WARNING ambiguous color");
		return color;
	}
	
	public final Insets getInsets(IFigure figure) {
		// Returns a copy so a caller changing the result cannot alter this border's insets.
		return new Insets(insets);
	}

	/**
	 * Averages the widths of the sides wider than zero with integer division; top 2 and left 3
	 * give 5 / 2 = 2.
	 */
	public final int getWidth() {
		int width = 0;
		int count = 0;
		if (topLineInfo.width > 0) {
			width += topLineInfo.width;
			count++;
		}
		if (leftLineInfo.width > 0) {
			width += leftLineInfo.width;
			count++;
		}
		if (bottomLineInfo.width > 0) {
			width += bottomLineInfo.width;
			count++;
		}
		if (rightLineInfo.width > 0) {
			width += rightLineInfo.width;
			count++;
		}
		// no visible side: average width is zero
		return count == 0 ? 0 : width / count;
	}

	public final boolean isOpaque() {
		return true;
	}

	public void paint(IFigure figure, Graphics graphics, Insets insets) {
		// Passes a copy of the bounds because the private paint scales the rectangle in place.
		paint(figure.getBounds().getCopy(), graphics, insets);
	}
	
	private final void paint(Rectangle bounds, Graphics graphics, Insets insets) {
		// The state pushed here is what each restoreState below returns to, clearing the colours,
		// style and scale set for the previous side; the finally block restores and pops it even
		// after the early return.
		graphics.pushState();
		try {
			PrecisionRectangle rect = new PrecisionRectangle(bounds);
			graphics.setLineWidth(0);
			int width;
			width = topLineInfo.width;
			// Scaling the rectangle up and the Graphics down by the absolute scale cancels out, so
			// coordinates and widths below are in device pixels: at scale 2, bounds (10, 10, 100,
			// 50) become (20, 20, 200, 100) drawn at 0.5.
			final double scale = graphics.getAbsoluteScale();
			final double scaleInv = 1.0 / scale;
			graphics.scale(scaleInv);
			rect.performScale(scale);
			if (width > 0 && topLineInfo.color != null) {
				if (omogeneous) {
					// Pulls the rectangle in by half the line width, rounded up, so the stroke
					// stays inside the bounds; width 3 shrinks each edge by 2.
					rect.expand(-(int)Math.ceil(width / 2d), -(int)Math.ceil(width / 2d));
					graphics.setLineWidth(width);
					graphics.setForegroundColor(topLineInfo.color);
					graphics.setLineStyle(topLineInfo.style);
					graphics.drawRectangle(rect);
					return;
				}
				graphics.setForegroundColor(topLineInfo.color);
				// The fill colour is set to the line colour because sides wider than one pixel are
				// filled rather than stroked.
				graphics.setBackgroundColor(graphics.getForegroundColor());
				graphics.setLineStyle(topLineInfo.style);
				if (width == 1) {
					graphics.drawLine(
						(int)rect.preciseX, 
						(int)rect.preciseY, 
						(int)(rect.preciseX + rect.preciseWidth), 
						(int)rect.preciseY);
				} else {
					graphics.fillRectangle(
						(int)rect.preciseX, 
						(int)rect.preciseY, 
						(int)rect.preciseWidth, 
						width);
				}
				// restoreState drops the inverse scale along with the colours, so the scale is
				// applied again before the next side.
				graphics.restoreState();
				graphics.scale(scaleInv);
			}
			width = rightLineInfo.width;
			if (width > 0 && rightLineInfo.color != null) {
				graphics.setForegroundColor(rightLineInfo.color);
				graphics.setBackgroundColor(graphics.getForegroundColor());
				graphics.setLineStyle(rightLineInfo.style);
				// Left edge of the right band, measured inward from the right edge; x 0, width 100
				// and a side width of 2 give c = 98, filling from 98 to 100.
				final double c = (rect.preciseX + rect.preciseWidth - width); 
				if (width == 1) {
					graphics.drawLine(
						(int)c, 
						(int)rect.preciseY, 
						(int)c, 
						(int)(rect.preciseY + rect.preciseHeight));
				} else {
					graphics.fillRectangle(
						(int)c, 
						(int)rect.preciseY, 
						width, 
						(int)rect.preciseHeight);
				}
				graphics.restoreState();
				graphics.scale(scaleInv);
			}
			width = bottomLineInfo.width;
			if (width > 0 && bottomLineInfo.color != null) {
				graphics.setForegroundColor(bottomLineInfo.color);
				graphics.setBackgroundColor(graphics.getForegroundColor());
				graphics.setLineStyle(bottomLineInfo.style);
				// Top of the bottom band, measured up from the bottom edge the same way as the
				// right side.
				final double c = (rect.preciseY + rect.preciseHeight - width); 
				if (width == 1) {
					graphics.drawLine(
						(int)rect.preciseX, 
						(int)c, 
						(int)(rect.preciseX + rect.preciseWidth), 
						(int)c);
				} else {
					graphics.fillRectangle(
						(int)rect.preciseX, 
						(int)c, 
						(int)rect.preciseWidth, 
						width);
				}
				graphics.restoreState();
				graphics.scale(scaleInv);
			}
			width = leftLineInfo.width;
			if (width > 0 && leftLineInfo.color != null) {
				graphics.setForegroundColor(leftLineInfo.color);
				graphics.setBackgroundColor(graphics.getForegroundColor());
				graphics.setLineStyle(leftLineInfo.style);
				if (width == 1) {
					graphics.drawLine(
						(int)rect.preciseX, 
						(int)rect.preciseY, 
						(int)rect.preciseX, 
						(int)(rect.preciseY + rect.preciseHeight));
				} else {
					graphics.fillRectangle(
							(int)rect.preciseX, 
							(int)rect.preciseY, 
							width, 
							(int)rect.preciseHeight);
				}
				// No scale is applied again after the left side because it is the last one
				// painted.
				graphics.restoreState();
			}
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}

	public String toString() {
		return super.toString() + " id=" + id;
	}
	
	/**
	 * Immutable settings for one side; a negative width is stored as 0.
	 */
	private static final class LineInfo
	{
		public final Color color;
		public final int width;
		public final int style;
		
		private LineInfo(final Color color, final int width, final int style)
		{
			this.color = color;
			this.width = Math.max(width, 0);
			this.style = style;
		}
		
		public int hashCode()
		{
			// Hash of the concatenated string forms of colour, width and style, the same three
			// fields equals compares.
			return new StringBuilder().append(color).append(width).append(style).toString().hashCode();
		}
		
		public boolean equals(final Object obj)
		{
			if (!(obj instanceof LineInfo)) return false;
			final LineInfo other = (LineInfo)obj;
			if (!ObjectUtils.equals(color, other.color)) return false;
			if (width != other.width) return false;
			if (style != other.style) return false;
			return true;
		}
		
		public String toString()
		{
			return super.toString() + " color=" + color + " width=" + width + " style=" + style;
		}
	}
}
