/*
 * Draws the rounded selection or highlight outline of a task figure, with the bottom edge dipping
 * under each content child that has its own border. The task figure is found through the
 * move-handle locator or the highlight border figure. Its coordinates are mapped into the painted
 * figure, and the outline is drawn clipped to the task background. The child borders are then
 * painted, clipped to a band below the background.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.ui.figures.AbstractTaskFigure;
import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.MFMoveHandle;
import com.cyderex.commons.mf.ui.figures.AbstractWrappingFigure;
import com.cyderex.commons.mf.ui.figures.DefaultGraphicalNodeFigureHighlightBorder;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

final class TaskBorder extends MarginBorder implements IMFBorder {

	/**
	 * size is both the MarginBorder inset and the stroke width returned by getWidth.
	 */
	private final int size;
	private final Color fgColor;
	/**
	 * Sets the corner radius and is passed on when child borders are fetched.
	 */
	private final double zoom;

	public TaskBorder(int size, Color fgColor, double zoom) {
		super(size);
		this.size = size;
		this.fgColor = fgColor;
		this.zoom = zoom;
	}

	public Shape getShape() {
		return new RectangleFigure();
	}

	public final boolean isOpaque() {
		return true;
	}

	public final int getWidth() {
		return size;
	}

	public final void paint(IFigure figure, Graphics graphics, Insets insets) {
		graphics.pushState();
		try {
			IFigure sourceFigure = null;
			boolean fromSelection = false;
			// Selection handles reach the task through their MFMoveHandleLocator and set
			// fromSelection, while highlight borders expose it directly. Any other figure, or a
			// source that is not a task figure, paints nothing.
			if (figure instanceof AbstractHandle) {
				Locator locator = ((AbstractHandle) figure).getLocator();
				if (locator instanceof MFMoveHandle.MFMoveHandleLocator) {
					sourceFigure = ((MFMoveHandle.MFMoveHandleLocator) locator).getSourceFigure();
					fromSelection = true;
				}
			} else if (figure instanceof DefaultGraphicalNodeFigureHighlightBorder) {
				sourceFigure = ((DefaultGraphicalNodeFigureHighlightBorder) figure).getSourceFigure();
			}
			if (!(sourceFigure instanceof AbstractTaskFigure))
				return;

			AbstractTaskFigure taskFigure = (AbstractTaskFigure) sourceFigure;

			// Bounds go from the task's coordinates to absolute and then into the painted figure's
			// own coordinates, where drawing happens.
			PrecisionRectangle taskFigureBounds = new PrecisionRectangle(taskFigure.getBounds());
			sourceFigure.translateToAbsolute(taskFigureBounds);
			figure.translateToRelative(taskFigureBounds);
			
			graphics.setAntialias(SWT.ON);

			int w = getWidth();
			graphics.setLineWidth(w);
			graphics.setForegroundColor(fgColor);

			PrecisionRectangle backgroundFigureBounds = new PrecisionRectangle(taskFigure.getBackgroundFigure().getBounds());
			// Shrinks the background bounds by one pixel in width and height; the clip is that
			// rectangle grown by 2 pixels above and below.
			backgroundFigureBounds.resize(new Dimension(-1, -1));
			sourceFigure.translateToAbsolute(backgroundFigureBounds);
			figure.translateToRelative(backgroundFigureBounds);
			graphics.clipRect(backgroundFigureBounds.getCopy().expand(0, 2));

			// At zoom 1 the radius is 5; at zoom 2 it is 10 - 7 = 3; at zoom 1.5 it is (int)7.5 -
			// 7 = 0.
			int arc = zoom != 1.0 ? (int) (5 * zoom) - 7 : 5;

			PointList points = new PointList();

			// The H and V points lie one radius along the horizontal and vertical edges, where the
			// straight lines meet the corner arcs.
			Point bottomRight = new PrecisionPoint(backgroundFigureBounds.getBottomRight());
			Point bottomRightH = new PrecisionPoint(bottomRight).translate(new Point(-arc, 0));
			Point bottomRightV = new PrecisionPoint(bottomRight).translate(new Point(-1, -arc));

			Point topRight = new PrecisionPoint(backgroundFigureBounds.getTopRight()).translate(new Point(-1, 1));
			Point topRightH = new PrecisionPoint(topRight).translate(new Point(-arc, 0));
			Point topRightV = new PrecisionPoint(topRight).translate(new Point(-1, arc));

			Point topLeft = new PrecisionPoint(backgroundFigureBounds.getTopLeft()).translate(new Point(1, 1));
			Point topLeftH = new PrecisionPoint(topLeft).translate(new Point(arc, 0));
			Point topLeftV = new PrecisionPoint(topLeft).translate(new Point(0, arc));

			Point bottomLeft = new PrecisionPoint(backgroundFigureBounds.getBottomLeft()).translate(new Point(1, 0));
			Point bottomLeftH = new PrecisionPoint(bottomLeft).translate(new Point(arc, 0));
			Point bottomLeftV = new PrecisionPoint(bottomLeft).translate(new Point(0, -arc));

			// Bottom
			points.addPoint(bottomLeftH);

			// Child borders are collected here and painted after the outline, under a different
			// clip.
			List<Pair<IMFBorder, RectangleFigure>> rectangleFigures = new ArrayList<Pair<IMFBorder, RectangleFigure>>();
			for (Object child : taskFigure.getContentChildrenForBorder()) {
				if (!(child instanceof IFigure))
					continue;
				IFigure childFigure = (IFigure) child;

				PrecisionRectangle childFigureBounds = null;
				if (childFigure instanceof AbstractWrappingFigure) {
					AbstractWrappingFigure.IInnerFigure innerFigure = ((AbstractWrappingFigure) childFigure).getInnerFigure();
					if (innerFigure != null)
						childFigureBounds = new PrecisionRectangle(innerFigure.getBounds());
				}
				if (childFigureBounds == null)
					childFigureBounds = new PrecisionRectangle(childFigure.getBounds());
				sourceFigure.translateToAbsolute(childFigureBounds);
				figure.translateToRelative(childFigureBounds);

				IMFBorder childBorder = fromSelection ? BPMBorderProvider.getSelectionBorder(childFigure, zoom) : BPMBorderProvider.getHighlightBorder(childFigure, zoom);
				if (childBorder != null) {
					// Each bordered child adds three points: the left and right ends of its
					// overlap with the background, clamped to the straight part of the bottom
					// edge, and a middle point lowered by the overlap height. For an overlap from
					// x 20 to 60 with bottom 100 and height 10, the points are 20,100, then
					// 40,110, then 60,100. The midpoint uses p3 before it is clamped.
					PrecisionRectangle intersection = new PrecisionRectangle(new Rectangle(backgroundFigureBounds).intersect(childFigureBounds));
					PrecisionPoint p1 = new PrecisionPoint(intersection.getBottomLeft());
					if (p1.preciseX < bottomLeftH.x)
						p1.setLocation(new PrecisionPoint(bottomLeftH.x, p1.preciseY));
					PrecisionPoint p3 = new PrecisionPoint(intersection.getBottomRight());
					PrecisionPoint p2 = new PrecisionPoint(
							(p1.preciseX + p3.preciseX) / 2.0,
							p1.preciseY + intersection.preciseHeight);
					if (p3.preciseX > bottomRightH.x)
						p3.setLocation(new PrecisionPoint(bottomRightH.x, p3.preciseY));
					points.addPoint(p1);
					points.addPoint(p2);
					points.addPoint(p3);
					RectangleFigure rectFig = new RectangleFigure();
					rectFig.setBounds(childFigureBounds);
					rectangleFigures.add(new Pair<IMFBorder, RectangleFigure>(childBorder, rectFig));
				}
			}
			points.addPoint(bottomRightH);

			graphics.drawPolyline(points);
			int d = arc * 2;

			// Top left
			graphics.drawArc(topLeftV.x, topLeftH.y, d, d, 90, 90);

			// Top right
			graphics.drawArc(topRightV.x - d, topRightH.y, d, d, 0, 90);
			graphics.drawLine(topLeftH, topRightH);

			// Bottom right
			graphics.drawArc(bottomRightV.x - d, bottomRightH.y - d, d, d, 270, 90);
			graphics.drawLine(topRightV, bottomRightV);

			// Bottom left
			if ((points.size() > 2)) {
				graphics.drawLine(topLeftV, bottomLeft);
				graphics.drawLine(bottomLeft, bottomLeft.getCopy().translate(5, 0));
			} else {
				// Bottom left
				graphics.drawArc(bottomLeftV.x, bottomLeftH.y - d, d, d, 180, 90);
				graphics.drawLine(topLeftV, bottomLeftV);
			}

			// Restores the pushed state, which drops the outline clip. It then clips to the band
			// from 3 pixels below the background down to the task's bottom, grown 4 pixels up and
			// down.
			graphics.restoreState();
			PrecisionRectangle underClip = new PrecisionRectangle(new Rectangle(backgroundFigureBounds.getBottomLeft().getCopy().translate(0, 3), taskFigureBounds.getBottomRight()));
			graphics.clipRect(underClip.getCopy().expand(0, 4));
			for (Pair<IMFBorder, RectangleFigure> pair : rectangleFigures) {
				pair.first.paint(pair.second, graphics, insets);
			}
		} finally {
			// Also runs on the early return, so the pushed state is always restored and popped.
			graphics.restoreState();
			graphics.popState();
		}
	}
}
