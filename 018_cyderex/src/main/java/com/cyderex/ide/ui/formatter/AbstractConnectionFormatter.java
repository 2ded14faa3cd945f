/*
 * Adjusts the single bendpoint of a connection so it snaps to a right-angle corner, sits midway
 * between two nearly aligned nodes, or is dropped, and then nudges it away from bendpoints already
 * placed. Subclasses call updateBendpoints from doLayout. The points set holds every bendpoint
 * chosen during one performLayout call and is cleared when the next call starts, so overlap checks
 * only see points from the same run.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;

abstract class AbstractConnectionFormatter extends AbstractElementFormatter {

	/**
	 * Minimum gap between two placed bendpoints; a closer candidate is shifted diagonally by this
	 * amount.
	 */
	protected static final int	MIN_POINTS_DISTANCE	= 20;
	/**
	 * Distance under which a bendpoint snaps to a corner, or under which two node coordinates
	 * count as aligned.
	 */
	protected static final int	AXIS_THRESHOLD		= 50;
	protected Set<Point>		points				= new HashSet<Point>();

	public AbstractConnectionFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		super(nodeMap, connectionMap);
	}

	public void performLayout(IMFElement element) {
		points.clear();
		super.performLayout(element);
	}

	/**
	 * Edges with zero or several bendpoints are left unchanged. A bendpoint stores offsets from
	 * each end's reference point, which is the absolute position plus the node's delta. The stored
	 * offset is first turned into a point, and the chosen point is later turned back into offsets
	 * from both ends.
	 */
	protected void updateBendpoints(Edge edge) {
		List<Edge.Bendpoint> bendpoints = edge.getBendpoints();
		if (bendpoints.isEmpty() || bendpoints.size() > 1) {
			return;
		}
		Edge.Bendpoint bendpoint = bendpoints.get(0);

		Node source = edge.source;
		Node target = edge.target;
		int sx = source.getAbsoluteX();
		int sy = source.getAbsoluteY();
		int tx = target.getAbsoluteX();
		int ty = target.getAbsoluteY();

		// Corners of an L-shaped route: one at the target's x and the source's y, the other at the
		// source's x and the target's y.
		Point candidateBendpoint1 = new Point();
		candidateBendpoint1.x = tx + target.getDeltaX();
		candidateBendpoint1.y = sy + source.getDeltaY();

		Point candidateBendpoint2 = new Point();
		candidateBendpoint2.x = sx + source.getDeltaX();
		candidateBendpoint2.y = ty + target.getDeltaY();

		Point point = new Point();
		point.x = sx + source.getDeltaX() + bendpoint.sx;
		point.y = sy + source.getDeltaY() + bendpoint.sy;

		Point newPoint = null;
		if (point.getDistance(candidateBendpoint1) < AXIS_THRESHOLD) {
			newPoint = candidateBendpoint1;
		} else if (point.getDistance(candidateBendpoint2) < AXIS_THRESHOLD) {
			newPoint = candidateBendpoint2;
		} else {
			if (isUselessBendpoint(source, target)) {
				bendpoints.clear();
				return;
			}

			// For nodes level within the threshold, x goes midway between their facing sides,
			// treating absolute coordinates as centres. For example, sx=100 with width 40 and
			// tx=300 with width 60 give sides at 120 and 270, so x=120+75=195.
			if (Math.abs(ty - sy) < AXIS_THRESHOLD) {
				newPoint = new Point();
				if (tx > sx) {
					newPoint.x = sx + source.width / 2 + ((tx - target.width / 2) - (sx + source.width / 2)) / 2;
				} else {
					newPoint.x = sx - source.width / 2 - ((sx - source.width / 2) - (tx + target.width / 2)) / 2;
				}
				newPoint.y = point.y;
			} else if (Math.abs(tx - sx) < AXIS_THRESHOLD) {
				newPoint = new Point();
				newPoint.x = point.x;
				if (ty > sy) {
					newPoint.y = sy + source.height / 2 + ((ty - target.height / 2) - (sy + source.height / 2)) / 2;
				} else {
					newPoint.y = sy - source.height / 2 - ((sy - source.height / 2) - (ty + target.height / 2)) / 2;
				}
			}
		}

		newPoint = checkOverlappingPoints(newPoint);
		if (newPoint != null) {
			bendpoint.sx = newPoint.x - (sx + source.getDeltaX());
			bendpoint.sy = newPoint.y - (sy + source.getDeltaY());
			bendpoint.tx = newPoint.x - (tx + target.getDeltaX());
			bendpoint.ty = newPoint.y - (ty + target.getDeltaY());
		}
	}

	protected boolean isUselessBendpoint(Node source, Node target) {
		return false;
	}

	/**
	 * Null passes through unchanged. Each stored point closer than 20 shifts the candidate 20
	 * right and 20 down. The check then repeats until no stored point is close, and only then is
	 * the final point recorded.
	 */
	protected Point checkOverlappingPoints(Point point) {
		if (point == null) {
			return null;
		}

		boolean changed = false;
		for (Iterator<Point> iterator = points.iterator(); iterator.hasNext();) {
			Point p = iterator.next();
			if (p.getDistance(point) < MIN_POINTS_DISTANCE) {
				point.x += MIN_POINTS_DISTANCE;
				point.y += MIN_POINTS_DISTANCE;
				changed = true;
			}
		}

		if (changed) {
			point = checkOverlappingPoints(point);
		}

		points.add(point);

		return point;
	}
}
