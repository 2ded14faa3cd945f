/*
 * Draws a measurement link as one long, light-gray, filled arrow, because this connection's own
 * paintFigure draws nothing. The arrow's polygon is rebuilt so that its tip sits at the target
 * anchor and its base reaches back the full distance to the source anchor's reference point. Each
 * paint draws the arrow twice, each time clipped to a rectangle that runs from the target point
 * toward the source figure, once vertically and once horizontally. Any Throwable raised while
 * painting is logged instead of passed on.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.figures.AbstractFakeConnectionFigure;
import com.cyderex.commons.mf.ui.figures.BranchableConnection;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.draw2d.ArrowLocator;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

public abstract class MeasurementConnectionFigure extends AbstractFakeConnectionFigure
		implements BranchableConnection {

	/**
	 * Half the height of the arrow's base in template units, so the base is 6 units tall.
	 */
	private final static int TEMPLATE_HEIGHT = 3;

	private final PolygonDecoration arrow = new PolygonDecoration() {

		// Source-to-target distance at the last paint, null before the first one; the template is
		// rebuilt only when this changes.
		private Double lastDistance;

		@Override
		public void paintFigure (final Graphics graphics) {
			try {
				graphics.pushState();
				try {
					final Point srcPt = getSourceAnchor()
							.getReferencePoint().getCopy();
					final Point tgxPt = getTargetAnchor()
							.getLocation(srcPt).getCopy();
					translateToRelative(srcPt);
					translateToRelative(tgxPt);

					final double d = srcPt.getDistance(tgxPt);

					// The template has its tip at the origin and its base at x = -d, which the
					// ArrowLocator turns and places at the target; for d = 100 the points are
					// (0,0), (-100,3) and (-100,-3).
					if (lastDistance == null || d != lastDistance || "".equals("2")) {
						final PointList points = new PointList();

						points.addPoint(0, 0);
						points.addPoint((int) -d, TEMPLATE_HEIGHT);
						points.addPoint((int) -d, -TEMPLATE_HEIGHT);

						MeasurementConnectionFigure.this.arrow.setTemplate(
								points);
					}
					lastDistance = d;
				} finally {
					graphics.restoreState();
					graphics.popState();
				}

				Rectangle clip1 = null;
				Rectangle clip2 = null;
				graphics.pushState();
				try {
					// struttura del path
					final Point srcPt = getSourceAnchor()
							.getReferencePoint().getCopy();
					final Point tgxPt = getTargetAnchor()
							.getLocation(srcPt).getCopy();

					// area source bounds
					final IFigure srcFigure = getSourceAnchor()
							.getOwner();
					final Rectangle srcBounds = srcFigure.getBounds()
							.getCopy();
					srcFigure.translateToAbsolute(srcBounds);

					// endX clamps the target x into the source figure's horizontal span, and w is
					// the overshoot; with bounds x = 50, width = 40 and target x = 120, endX is 90
					// and w is 30, while a target inside the span gives w = 0.
					int w = 0;
					int endX = tgxPt.x;
					if (tgxPt.x < srcBounds.x) {
						endX = srcBounds.x;
					} else if (tgxPt.x > srcBounds.x + srcBounds.width) {
						endX = srcBounds.x + srcBounds.width;
					}
					w = tgxPt.x - endX;

					int h = 0;
					int endY = tgxPt.y;
					if (tgxPt.y < srcBounds.y) {
						endY = srcBounds.y;
					} else if (tgxPt.y > srcBounds.y + srcBounds.height) {
						endY = srcBounds.y + srcBounds.height;
					}
					h = tgxPt.y - endY;

					// pEnd works out to (endX, endY), the target point clamped into the source
					// bounds.
					final Point pEnd = new Point(tgxPt.x - w,
							tgxPt.y - h);

					// clip1 spans from the target to the source x at the clamped y, and clip2 from
					// the target to the clamped x at the source y; both are moved into relative
					// coordinates like the template points.
					clip1 = new Rectangle(tgxPt, new Point(
							srcPt.x, pEnd.y));
					translateToRelative(clip1);

					clip2 = new Rectangle(tgxPt, new Point(pEnd.x,
							srcPt.y));
					translateToRelative(clip2);

				} finally {
					graphics.restoreState();
					graphics.popState();
				}

				// prima parte
				graphics.pushState();
				try {
					graphics.setClip(clip1);
					super.paintFigure(graphics);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}

				// seconda parte
				graphics.pushState();
				try {
					graphics.setClip(clip2);
					super.paintFigure(graphics);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			} catch (final Throwable e) {
				// Logging here keeps a painting failure from leaving this method.
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
			}
		}
	};

	/**
	 * Scale 1.0 makes the template units plain pixels, and the triangle tip is used only until the
	 * first paint replaces it.
	 */
	public MeasurementConnectionFigure() {
		super();

		this.setUnselectedColor(ColorConstants.black);

		arrow.setBackgroundColor(ColorConstants.lightGray);
		arrow.setForegroundColor(arrow.getBackgroundColor());
		arrow.setTemplate(PolygonDecoration.TRIANGLE_TIP);
		arrow.setScale(1.0, 1.0);

		add(arrow, new ArrowLocator(this, ConnectionLocator.TARGET));
	}

	/**
	 * Left empty so that no polyline is drawn; only child figures such as the arrow show.
	 */
	public void paintFigure (Graphics graphics) {
	}

}
