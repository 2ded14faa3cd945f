/*
 * Draws Manhattan connections with rounded corners. Each bend whose two legs are both at least
 * twice the radius gets a quarter arc joined by shortened legs; shorter legs keep a sharp corner.
 * The radius starts at 10 and becomes half the router's ray size on each update while a Manhattan
 * router is set. It reaches the outline drawing as shape data, enlarged with the zoom for border
 * copies. Subclasses supply the model-specific part of the update.
 */
package com.cyderex.commons.mf.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFConnection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFManhattanConnectionRouter;
import com.cyderex.commons.mf.ui.editors.ManhattanRayHelper;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;

public abstract class AbstractManhattanPolylineConnectionFigure<T extends IMFConnection> extends AbstractMFPolylineConnectionFigure<T> implements IManhattanConnection {


	/**
	 * Corner shape per pair of leg directions. offset and arc are the start angle and sweep in
	 * degrees, negated when drawn; rx and ry shift the square holding the arc from the corner
	 * point, in units of its side.
	 */
	private enum ArcRay {
		
		RIGHT_2_DOWN(-90, 90, -1, 0),
		RIGHT_2_UP(90, -90, -1, -1),
		
		DOWN_2_RIGHT(180, -90, 0, -1),
		DOWN_2_LEFT(0, 90, -1, -1),
		
		LEFT_2_DOWN(-90, -90, 0, 0),
		LEFT_2_UP(90, 90, 0, -1),
		
		UP_2_RIGHT(-180, 90, 0, 0),
		UP_2_LEFT(0, -90, -1, 0),
		
		UNKNOWN(0, 0, 0, 0);

		
		public final double offset;
		public final double arc;
		public final int rx;
		public final int ry;
		
		
		private ArcRay(double offset, double arc, int rx, int ry) {
			this.offset = offset;
			this.arc = arc;
			this.rx = rx;
			this.ry = ry;
		}
		
		private void drawArc(Graphics graphics, Point point, int radius) {
			int size = radius * 2;
			// Example: RIGHT_2_DOWN at corner (100, 50) with radius 5 gives size 10, the square
			// (90, 50, 10, 10), start 90 and sweep -90.
			Rectangle rectangle = new Rectangle(point.x + rx * size, point.y + ry * size, size, size);
			graphics.drawArc(rectangle, (int) (-offset), (int) (-arc));
		}
		
		/**
		 * Chooses first by the first leg's direction, horizontal checked first, then by whether
		 * the second leg goes down or right; any other second direction takes the up or left
		 * variant. A first leg with no unit component gives UNKNOWN, which has zero sweep.
		 */
		private static final ArcRay computeArc(Ray ray1, Ray ray2) {
			if (ray1.x == 1) {
				if (ray2.y == 1) {
					return RIGHT_2_DOWN;
				} else {
					return RIGHT_2_UP;
				}
			} else if (ray1.x == -1) {
				if (ray2.y == 1) {
					return LEFT_2_DOWN;
				} else {
					return LEFT_2_UP;
				}
			} else if (ray1.y == 1) {
				if (ray2.x == 1) {
					return DOWN_2_RIGHT;
				} else {
					return DOWN_2_LEFT;
				}
			} else if (ray1.y == -1) {
				if (ray2.x == 1) {
					return UP_2_RIGHT;
				} else {
					return UP_2_LEFT;
				}
			}
			return UNKNOWN;
		}
	}
	
	private static final int DEFAULT_RAY_SIZE = 10;
	private int raySize;
	public String debugInfo;

	public AbstractManhattanPolylineConnectionFigure() {
		setRaySize(DEFAULT_RAY_SIZE);
	}
	
	private final void setRaySize(int raySize) {
		// Negative sizes clamp to zero, which makes outlines plain polylines.
		this.raySize = Math.max(raySize, 0);
	}
	
	private final int getRaySize() {
		return raySize;
	}
	
	@Override
	public final void updateFigure(IMFElement model, EditPartViewer editPartViewer) {
		updateManhattanPolylineConnection(model, editPartViewer);
		try {
			debugInfo = StringUtils.defaultString(model != null ? model.getXPath() : null) + " HasRoot=" + (model != null && model.getRootElement() != null);
		} catch (Throwable e) {
			e.printStackTrace();
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}

		ConnectionRouter connectionRouter = getConnectionRouter();
		if (connectionRouter instanceof MFManhattanConnectionRouter) {
			MFManhattanConnectionRouter manhattanConnectionRouter = (MFManhattanConnectionRouter) connectionRouter;
			// Example: a router ray size of 10 gives a corner radius of 5; with any other router
			// the earlier radius stays.
			setRaySize(manhattanConnectionRouter.getRaySize() / 2);
		}

	}
	protected abstract void updateManhattanPolylineConnection(IMFElement model, EditPartViewer editPartViewer);
	
	@Override
	protected final void outlineShape(Graphics graphics) {
		outlineShape(graphics, getPoints(), getShapeData(null));
	}
	
	@Override
	protected Object getShapeData(Double zoom) {
		int arc = getRaySize();
		if (zoom != null) {
			// Example: radius 5 at zoom 2.0 gives 13; the +3 is added only when a zoom is given.
			arc = Math.max((int) (arc * zoom + 3), 0);
		}
		return arc;
	}
	
	@Override
	protected final void outlineShape(Graphics graphics, PointList points, Object data) {
		graphics.pushState();
		try {
			// Data other than an Integer counts as radius 0, so the plain polyline is drawn.
			int raySize = data instanceof Integer? ((Integer) data).intValue(): 0;

			if (raySize <= 0) {
				graphics.drawPolyline(points);
				return;
			}
			int doubleRaySize = 2 * raySize;
			points = points.getCopy();
			// stop is the number of bends: two points give 0 and one straight line, and fewer
			// points draw nothing.
			int stop = points.size() - 2;
			if (stop == 0) {
				graphics.drawLine(points.getFirstPoint(), points.getLastPoint());
				return;
			}
			for (int i = 0; i < stop; i++) {
				Point point1 = points.getPoint(i).getCopy();
				Point point2 = points.getPoint(i + 1).getCopy();
				Point onLeftPoint = point2.getCopy();
				Point onRightPoint = point2.getCopy();
				Point point3 = points.getPoint(i + 2).getCopy();
				Ray ray1to2 = ManhattanRayHelper.getNormalizedRay(point1, point2);
				Ray ray2to3 = ManhattanRayHelper.getNormalizedRay(point2, point3);
				// Straight-through or repeated points need no arc, so the bend's span is drawn as
				// one line.
				if (ray1to2.equals(ray2to3) || point2.equals(point3) || point2.equals(point1)) {
					graphics.drawLine(point1, point3);
				} else {
				    // A leg shorter than twice the radius has no room for the arc and its
				    // shortened ends, so the corner stays sharp.
				    if (point1.getDistance(point2) < doubleRaySize || point2.getDistance(point3) < doubleRaySize) {
	                    graphics.drawLine(point1, point2);
	                    graphics.drawLine(point2, point3);
				        continue;
				    }

					ArcRay arcRay = ArcRay.computeArc(ray1to2, ray2to3);
					arcRay.drawArc(graphics, point2, raySize);

					// Leg ends next to another bend are pulled in by the radius to meet that
					// bend's arc, while the polyline's first and last points are kept.
					if (i > 0) {
						point1.x += raySize * ray1to2.x;
						point1.y += raySize * ray1to2.y;
					}
					onLeftPoint.x -= raySize * ray1to2.x;
					onLeftPoint.y -= raySize * ray1to2.y;
					onRightPoint.x += raySize * ray2to3.x;
					onRightPoint.y += raySize * ray2to3.y;
					if (i < stop - 1) {
						point3.x -= raySize * ray2to3.x;
						point3.y -= raySize * ray2to3.y;
					}

					graphics.drawLine(point1, onLeftPoint);
					graphics.drawLine(onRightPoint, point3);
				}
			}
		} finally {
			graphics.restoreState();
			graphics.popState();
		}
	}
}
