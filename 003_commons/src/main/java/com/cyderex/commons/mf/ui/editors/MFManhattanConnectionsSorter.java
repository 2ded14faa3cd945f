/*
 * Reorders, in place, routed connections that share one ray direction, and fills the caller's
 * columnWeightMap for five-segment routes. For up or down rays it sorts by the horizontal offset
 * between each connection's two end figures. For other rays it splits connections into four groups
 * by segment count and vertical direction. It then sorts each group by a coordinate of the route's
 * middle point and rebuilds the list group by group.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.ui.editpolicies.ManhattanBendpointEditPolicy;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Ray;

public class MFManhattanConnectionsSorter {
	
	/**
	 * Declaration order A, B, C, D is the order in which the final list is rebuilt, through the
	 * LinkedHashMap and values().
	 */
	private enum Quadrant {
		A("5 Segments - UP"),
		B("3 or 1 Segments - UP"),
		C("3 or 1 Segments - DOWN"),
		D("5 Segments DOWN")
		;
		public final String descr;
		Quadrant(String descr) {
			 this.descr = descr;
		}
	};

	public static final void sortConnectionsList(List<Connection> list, Ray ray, boolean starting, Map<Connection, Integer> columnWeightMap) {
		try {
			boolean upOrDown = MFManhattanConnectionRouter.UP.equals(ray) || MFManhattanConnectionRouter.DOWN.equals(ray);
			if(upOrDown) {
				sortByOldStrategy(list, ray, starting);
				return;
			}
			Map<Quadrant, List<Connection>> quadrantsMap = new LinkedHashMap<Quadrant, List<Connection>>();
			for(Quadrant quadrant:Quadrant.values()) {
				quadrantsMap.put(quadrant, new ArrayList<Connection>());
			}
			final Map<Connection, Integer> valueMap = new HashMap<Connection, Integer>();
			for(Connection conn: list) {
				PointList pointList = conn.getPoints();
				// With n points there are n-1 segments; for example, six points give five segments
				// and the middle point p at index 2.
				int segmentsCount = pointList.size() - 1;
				int index = segmentsCount / 2;
				Point p = pointList.getPoint(index);
				Quadrant quadrant = null;
				Pair<Point, Point> pair = computePointsForSorting(conn, starting);
				ManhattanBendpointEditPolicy.LocationPointInfo mlp = ManhattanBendpointEditPolicy.ManhattanBendpointConnectionLocator.computeLocationPoint(pointList);
				// Uses the route's location point when one can be computed, otherwise the center
				// of the anchor figure chosen by starting; positiveDeltaY stays false if either
				// point is missing.
				Point p1 = mlp != null ? mlp.point : pair.first;
				Point p2 = pair.second;
				boolean positiveDeltaY = false;
				if(p1 != null && p2 != null) {
					positiveDeltaY = p2.y - p1.y > 0;  
				} else {
					new NullPointerException((((p1 == null) ? "Point1 is null    " : "") + (p2 == null ? "Point2 is null" : "")).trim());
				}
				if(segmentsCount == 5) {
					quadrant = positiveDeltaY ? Quadrant.A : Quadrant.D;
					// Five-segment routes are keyed by the negated y of their middle point, so a
					// larger y sorts first within A or D.
					valueMap.put(conn, (positiveDeltaY != starting ? -1 : -1) * p.y);
				} else {
					quadrant = positiveDeltaY ? Quadrant.B : Quadrant.C;
					// Other routes are keyed by the middle x, negated when direction and starting
					// differ; for example, x=40 gives -40 if only one of them is true.
					valueMap.put(conn, (positiveDeltaY == starting ? 1 : -1) * p.x);
				}
				if("".equals("x")) {
					System.out.println("starting="+starting);
					System.out.println("segmentsCount="+segmentsCount);
					System.out.println("S="+pair.first);
					System.out.println("T="+pair.second);
					System.out.println("C="+(mlp != null ? mlp.point : null));
					System.out.println("quandrant="+quadrant+" "+quadrant.descr);
				}
				quadrantsMap.get(quadrant).add(conn);
			}
			for(List<Connection> l:quadrantsMap.values()) {
				Collections.sort(l, new Comparator<Connection>() {
					public int compare(Connection o1, Connection o2) {
						return valueMap.get(o1) - valueMap.get(o2);
					}
				});
			}
			{
				int cnt = 1;
				// A gets weights 1, 2, 3 in sorted order, while D counts down from its size, so
				// three D connections get 3, 2, 1; all weights are negated when starting is false,
				// and B and C get no weight.
				for(Connection conn:quadrantsMap.get(Quadrant.A)) {
					int columnWeight = (starting ? 1 : -1) * cnt;
					columnWeightMap.put(conn, columnWeight);
					cnt++;
				}
				List<Connection> aList = quadrantsMap.get(Quadrant.D);
				cnt = aList.size() - 1 + 1;
				for(Connection conn:aList) {
					int columnWeight = (starting ? 1 : -1) * cnt;
					columnWeightMap.put(conn, columnWeight);
					cnt--;
				}
			}
			
			// Clearing happens only after every group is built, so a failure earlier leaves the
			// caller's list in its incoming order.
			list.clear();
			for(Quadrant quadrant:Quadrant.values()) {
				list.addAll(quadrantsMap.get(quadrant));
			}
		} catch(Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
		}
	}	
	
    private static final void sortByOldStrategy(List<Connection> list, final Ray ray, final boolean starting) {
		//sorting connections
		final boolean upOrDown = MFManhattanConnectionRouter.UP.equals(ray) || MFManhattanConnectionRouter.DOWN.equals(ray);
		Collections.sort(list, new Comparator<Connection>() {
			public int compare(Connection o1, Connection o2) {
				// Orders by the first value and breaks ties by the squared distance between the
				// end figures.
				Pair<Integer,Integer> p1 = computeValuesForSortingByXY(o1, starting, upOrDown);
				Pair<Integer,Integer> p2 = computeValuesForSortingByXY(o2, starting, upOrDown);
				int delta = p1.first - p2.first;
				if(delta == 0) {
					delta = p1.second - p2.second;
				}
				return delta;
			}
		});
    }
    
	private static final Pair<Point, Point> computePointsForSorting(Connection conn, boolean starting) {
		if(conn == null) {
			return null;
		}
		// When starting, the first point is the target figure's center and the second is the
		// source figure's; otherwise the roles swap, and missing anchors give null points.
		ConnectionAnchor anchor = starting ? conn.getTargetAnchor() : conn.getSourceAnchor();
		ConnectionAnchor otherAnchor = !starting ? conn.getTargetAnchor() : conn.getSourceAnchor();
		IFigure fig = anchor != null ? anchor.getOwner() : null, otherFig = otherAnchor != null ? otherAnchor.getOwner() : null;
		Point p = fig != null ? fig.getBounds().getCenter() : null, otherPoint = otherFig != null ? otherFig.getBounds().getCenter() : null;
		return new Pair<Point, Point>(p, otherPoint);
	}
	
	private static final Pair<Integer,Integer> computeValuesForSortingByXY(Connection conn, boolean starting, boolean upOrDown) {
		int value = Integer.MAX_VALUE;
		int distance = Integer.MAX_VALUE;
		Pair<Point, Point> pair = computePointsForSorting(conn, starting);
		if(pair != null && pair.first != null && pair.second != null) {
			distance = pair.first.getDistance2(pair.second);
			int dy = pair.second.y - pair.first.y;
			// dx is the horizontal offset signed by the vertical direction, so dy=0 gives 0; for
			// example, (10,10) to (40,30) gives dy=20 and dx=30, while missing points leave both
			// values at Integer.MAX_VALUE.
			int dx = (int) ((pair.second.x - pair.first.x) * Math.signum(dy));
			// sortByOldStrategy is only reached for up or down rays, so on that path the value is
			// always dx.
			if(starting && !upOrDown) {
				value = -dy;
			} else {
				value = dx;
			}
		}
		return new Pair<Integer,Integer>(value, distance);
	}

}
