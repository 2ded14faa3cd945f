/*
 * Computes a bendpoint so that a new connection between two edit parts does not lie on top of
 * connections those parts already share. If none of the shared connections is a straight two-point
 * polyline, it returns null. Otherwise it searches outward from the midpoint between the figures'
 * border points, perpendicular to that line, and returns the first free spot as offsets from both
 * figure centers.
 */
package com.cyderex.commons.mf.ui.graph;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;

public final class ConnectionHelper {

	private ConnectionHelper() {
	}

	public static int[] computeBendpoint(
			GraphicalEditPart graphicalSource,
			GraphicalEditPart graphicalTarget
	) throws Throwable {
		return computeBendpoint(graphicalSource, graphicalTarget, null);
	}

	public static int[] computeBendpoint(
			GraphicalEditPart graphicalSource,
			GraphicalEditPart graphicalTarget, Collection<String> bendpointsToSkip
	) throws Throwable {
		IFigure f1 = graphicalSource.getFigure();
		Rectangle r1 = f1.getBounds();
		Point p1 = r1.getCenter();
		IFigure f2 = graphicalTarget.getFigure();
		Rectangle r2 = f2.getBounds();
		Point p2 = r2.getCenter();
		if (p1.equals(p2)) {
			return null;
		}
		// Centers are replaced by border crossing points so the midpoint sits between the figures'
		// edges. Figures that touch can yield equal points, which returns null.
		p1 = getLocation(r2.getCenter(), r1);
		p2 = getLocation(r1.getCenter(), r2);
		if (p1.equals(p2)) {
			return null;
		}
		// connections shared by source and target
		Set<Object> sourceConnections = new HashSet<Object>();
		sourceConnections.addAll(graphicalSource.getSourceConnections());
		sourceConnections.addAll(graphicalSource.getTargetConnections());
		Set<Object> targetConnections = new HashSet<Object>();
		targetConnections.addAll(graphicalTarget.getSourceConnections());
		targetConnections.addAll(graphicalTarget.getTargetConnections());
		// The intersection keeps only connections attached to both parts, in either direction.
		sourceConnections.retainAll(targetConnections);
		boolean useStraightLine = true;
		Set<Point> usedBendpoints = new HashSet<Point>();
		for (Iterator<?> i = sourceConnections.iterator(); i.hasNext();) {
			ConnectionEditPart editPart = (ConnectionEditPart) i.next();
			if (!(editPart.getFigure() instanceof Polyline))
				continue;
			Polyline line = (Polyline) editPart.getFigure();
			PointList points = line.getPoints();
			// A straight shared line would be overlapped by a new one. The middle point of a
			// three-point line counts as an occupied bendpoint.
			if (points.size() == 2)
				useStraightLine = false;
			else if (points.size() == 3)
				usedBendpoints.add(points.getPoint(1));
		}
		if (useStraightLine)
			return null;


		// move away from the midpoint, alternating sides, until a free spot is found
		Point bendpoint = null;
		int d = 15;
		boolean forceRepeat = false;
		do {
			forceRepeat = false;
			PointList  points = new PointList();
			points.addPoint(p1);
			points.addPoint(p2);
			bendpoint = points.getMidpoint();
			// Y is negated for screen coordinates, and the offset (d·sin, d·cos) is perpendicular
			// to the line. For a vertical line the division gives infinity, alpha becomes ±π/2,
			// and the offset is horizontal.
			double alpha = Math.atan((double) -(p2.y - p1.y) / (p2.x - p1.x));
			double dx = d * Math.sin(alpha);
			double dy = d * Math.cos(alpha);
			bendpoint.translate((int) Math.round(dx), (int) Math.round(dy));
			// d runs 15, -15, 30, -30, 45, and so on, so candidates alternate sides at growing
			// distances.
			if (d > 0) {
				d = -d;
			} else {
				d = -d;
				d += 15;
			}
			
			if (bendpointsToSkip!= null && !bendpointsToSkip.isEmpty()) {
				// A candidate is encoded the same way as the result, e.g. offsets (10,-5) and
				// (-40,20) give "10,-5,-40,20", and a matching skip string forces another try.
				int[] valuesTemp = new int[]{
						bendpoint.getDifference(r1.getCenter()).width
						,bendpoint.getDifference(r1.getCenter()).height
						,bendpoint.getDifference(r2.getCenter()).width
						,bendpoint.getDifference(r2.getCenter()).height
				};
	
				String newValue = StringUtils.join(ArrayUtils.toObject(valuesTemp), ",");
				if (bendpointsToSkip.contains(newValue)) {
					forceRepeat = true;
				}
			}
		} while (forceRepeat || !isFarFrom(bendpoint, usedBendpoints));

		return new int[]{
				bendpoint.getDifference(r1.getCenter()).width
				,bendpoint.getDifference(r1.getCenter()).height
				,bendpoint.getDifference(r2.getCenter()).width
				,bendpoint.getDifference(r2.getCenter()).height
		};
	}
	
	private static boolean isFarFrom(Point bendpoint, Set<Point> usedBendpoints)
	{
		for (Iterator<Point> i = usedBendpoints.iterator(); i.hasNext();) {
			Point point = i.next();
			// A candidate closer than 15 pixels to any used bendpoint is rejected; an empty set
			// accepts it.
			if (bendpoint.getDistance(point) < 15d ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the point where the line from the center of the rectangle towards
	 * the reference crosses the rectangle's border.
	 */
	private static Point getLocation(Point reference, Rectangle r) {
		// Works on the shared Rectangle.SINGLETON, so r itself is not modified.
		Rectangle r2 = Rectangle.SINGLETON;
		r2.setBounds(r);
		r2.translate(-1, -1);
		r2.resize(1, 1);
		float centerX = r2.x + .5f * r2.width;
		float centerY = r2.y + .5f * r2.height;

		if (r2.isEmpty()
				|| (reference.x == (int) centerX && reference.y == (int) centerY)) {
			return new Point((int) centerX, (int) centerY);
		}
		float dx = reference.x - centerX;
		float dy = reference.y - centerY;
		// Scales the vector so its larger axis ratio equals one half, which lands it on the edge.
		// For a 100x50 box and offset (200, 0), the scale is 0.5/2 = 0.25, giving dx = 50.
		float scale = 0.5f / Math.max(Math.abs(dx) / r2.width, Math.abs(dy)
				/ r2.height);
		dx *= scale;
		dy *= scale;
		centerX += dx;
		centerY += dy;
		return new Point(Math.round(centerX), Math.round(centerY));
	}

}
