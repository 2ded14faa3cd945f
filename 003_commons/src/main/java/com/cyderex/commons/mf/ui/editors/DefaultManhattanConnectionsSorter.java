/*
 * Orders the connections that share one end and ray, and writes column weights for some of them.
 * For vertical rays, sortConnectionsList uses a comparator on the centres of the two end figures.
 * Otherwise each connection goes into a Quadrant bucket chosen by its segment count and the sign
 * of a y difference. Each bucket is sorted by a coordinate of the connection's middle point,
 * weights are written for buckets A and D, and the list is rebuilt bucket by bucket. Any throwable
 * is logged, and the list keeps whatever state it had reached.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editpolicies.ManhattanBendpointEditPolicy;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;
import com.cyderex.commons.startup.commons.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Ray;

/**
 * Custom sorter for Manhattan connection list.
 * 
 * Applies only in case ray != UP and ray != DOWN
 *
 */
@SuppressWarnings("nls")
public class DefaultManhattanConnectionsSorter {
	
	/**
	 * Declaration order is the order in which buckets are written back into the sorted list.
	 */
	static public enum Quadrant {
		/**
		 * 5 Segments - UP
		 */
		A("5 Segments - UP"),
		
		/**
		 * 3 or 1 Segments - UP
		 */
		B("3 or 1 Segments - UP"),
		
		/**
		 * 3 or 1 Segments - DOWN
		 */
		C("3 or 1 Segments - DOWN"),
		
		/**
		 * 5 Segments DOWN
		 */
		D("5 Segments DOWN")
		;
		public final String descr;
		Quadrant(String descr) {
			this.descr = descr;			
		}
	}
	
	
	/**
	 * The class holds no fields, so one shared instance serves every router.
	 */
	public static final DefaultManhattanConnectionsSorter INSTANCE = new DefaultManhattanConnectionsSorter();
	
	/**
	 * Reorders list in place and writes entries into columnWeightMap. starting selects source-end
	 * handling (true) or target-end handling (false), and negates the weights for target ends.
	 */
	final public void sortConnectionsList(List<IManhattanConnection> list, final Ray ray, final boolean starting, final Map<Connection, Integer> columnWeightMap) {
		try {
			final boolean upOrDown = ManhattanRayHelper.UP.equals(ray) || ManhattanRayHelper.DOWN.equals(ray);	
			if(upOrDown) {
				sortByOldStrategy(list, ray, starting);
				return;
			}

			// The LinkedHashMap keeps the buckets in Quadrant order, with every bucket present
			// even when it is empty.
			final Map<Quadrant, List<IManhattanConnection>> quadrantsMap = new LinkedHashMap<Quadrant, List<IManhattanConnection>>();
			for (Quadrant quadrant : Quadrant.values()) {
				quadrantsMap.put(quadrant, new ArrayList<IManhattanConnection>());
			}
			
			final Map<IManhattanConnection, Integer> valueMap = Maps.newHashMap();

			for (IManhattanConnection conn : list) {
				final PointList pointList = conn.getPoints();
				// Picks the middle point: six points (five segments) give index 2, and four points
				// give index 1.
				final int segmentsCount = pointList.size() -1;
				final int index = segmentsCount / 2;
				final Point point = pointList.getPoint(index);

				Quadrant quandrant = null;
				
				final Pair<Point, Point> pair = computePointsForSorting(conn, starting);
				
				// A location point computed from the points list replaces the first figure centre
				// when one is found.
				final ManhattanBendpointEditPolicy.LocationPointInfo locationPointPair = ManhattanBendpointEditPolicy.ManhattanBendpointConnectionLocator.computeLocationPoint(pointList);
				final Point firstPoint = locationPointPair != null ? locationPointPair.point : pair.first;					
				final Point secondPoint = pair.second;
				
				boolean positiveDeltaY = false;
				
				if(firstPoint == null || secondPoint == null) {
					NullPointerException npe = new NullPointerException(("" + 
							(firstPoint == null ? "Point1 is null    " : "") + 
							(secondPoint == null ? "Point2 is null" : "")).trim());
				}
				else {
					positiveDeltaY = (secondPoint.y - firstPoint.y) > 0;
				}
					
				// Five-segment routes go to A or D with the negated y of their middle point as the
				// key. The rest go to B or C keyed by the x of that point, negated when
				// positiveDeltaY differs from starting.
				if(segmentsCount == 5) {
					quandrant =  positiveDeltaY ? Quadrant.A : Quadrant.D;
					valueMap.put(conn, point.y * (positiveDeltaY != starting ? -1 : -1));
				}
				else {
					quandrant =  positiveDeltaY ? Quadrant.B : Quadrant.C;
					valueMap.put(conn, point.x * (positiveDeltaY == starting ? 1 : -1));
				}
				
				if("".equals("x")) {
					System.out.println("starting=" + starting);
					System.out.println("segmentsCount=" + segmentsCount);
					System.out.println("S=" + pair.first);
					System.out.println("T=" + pair.second);
					System.out.println("C=" + (locationPointPair != null ? locationPointPair.point : null));
					System.out.println("quandrant=" + quandrant + " " + quandrant.descr);
				}
				
				quadrantsMap.get(quandrant).add(conn);
			}

			for (List<IManhattanConnection> subList : quadrantsMap.values()) {
				// Sorts each bucket ascending by the key stored in valueMap.
				Collections.sort(subList, new Comparator<IManhattanConnection>() {@Override public int compare(IManhattanConnection o1, IManhattanConnection o2) {
					return valueMap.get(o1) - valueMap.get(o2);
				}});
			}
			
			// A members get weights 1, 2, 3 and so on in sorted order, negated at target ends.
			int cnt = 1;
			for (IManhattanConnection conn : quadrantsMap.get(Quadrant.A)) {
				int columnWeight = cnt * (starting ? 1 : -1);
				columnWeightMap.put(conn, columnWeight);
				cnt++;			
			}

			final List<IManhattanConnection> tempList = quadrantsMap.get(Quadrant.D);
			// D members count down, so three of them get 3, 2, 1, mirroring the weights in A.
			cnt = 1 + (tempList.size() - 1);
			for (IManhattanConnection conn : tempList) {
				int columnWeight = cnt * (starting ? 1 : -1);
				columnWeightMap.put(conn, columnWeight);
				cnt--;			
			}
						
			// Refills the caller's list object, so a group list held in the router's map sees the
			// new order.
			list.clear();
			for (Quadrant quadrant : Quadrant.values()) {
				list.addAll(quadrantsMap.get(quadrant));				
			}
			
		}		
		catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Sorts by the primary value, and breaks ties with the squared distance between the two figure
	 * centres.
	 */
	private final static void sortByOldStrategy(List<IManhattanConnection> list, final Ray ray, final boolean starting) {
		final boolean upOrDown = ManhattanRayHelper.UP.equals(ray) || ManhattanRayHelper.DOWN.equals(ray);			

		Collections.sort(list, new Comparator<Connection>() {
			@Override
			public int compare(Connection o1, Connection o2) {
				final Pair<Integer, Integer> key1 = computeValuesForSortingByXY(o1, starting, upOrDown);
				final Pair<Integer, Integer> key2 = computeValuesForSortingByXY(o2, starting, upOrDown);
				int delta = key1.first - key2.first;
				if(delta == 0) {
					delta = key1.second - key2.second;
				}
				return delta;
			}
		});
	}	
	
	
	/**
	 * For a source end, first is the target figure's centre and second is the source figure's
	 * centre; for a target end the two are swapped. Either centre is null when its anchor or owner
	 * is missing.
	 */
	private static final Pair<Point, Point> computePointsForSorting(Connection conn, final boolean starting) {
		if (conn == null) {
			return null;
		}
		final ConnectionAnchor anchor = starting ? conn.getTargetAnchor() : conn.getSourceAnchor();
		final ConnectionAnchor otherAnchor = !starting ? conn.getTargetAnchor() : conn.getSourceAnchor();
		
		final IFigure fig = anchor != null? anchor.getOwner() : null;
		final IFigure otherFig = otherAnchor != null? otherAnchor.getOwner() : null;
		
		final Point p = (fig != null)? fig.getBounds().getCenter() : null;
		final Point otherPoint = (otherFig != null)? otherFig.getBounds().getCenter() : null;

		return new Pair<Point, Point>(p, otherPoint);
	}	
	
	/**
	 * Missing points leave both values at Integer.MAX_VALUE. dx is multiplied by the sign of dy,
	 * so it is 0 when dy is 0; for example, centres (0,0) and (10,-20) give dy -20, dx -10 and
	 * distance 500.
	 */
	private static final Pair<Integer, Integer> computeValuesForSortingByXY(Connection conn, boolean starting, boolean upOrDown) {
		int value = Integer.MAX_VALUE;
		int distance = Integer.MAX_VALUE;
		
		Pair<Point, Point> pair = computePointsForSorting(conn, starting);
		if(pair != null) {
			if(pair.first != null && pair.second != null) {
				distance = pair.first.getDistance2(pair.second);
				final int dy =  pair.second.y - pair.first.y;
				final int dx = (int)((pair.second.x - pair.first.x) * Math.signum(dy));
				
				if (starting && !upOrDown) {
					value = -dy; // per source
				} else {
					value = dx; // per target
				}

			}
		}

		return new Pair<Integer, Integer>(value, distance);
	}	
	
}
