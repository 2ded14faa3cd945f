/*
 * Spreads apart Manhattan connections that share an end key so that their ends and first segments
 * do not overlap. sortConnections files each connection under a source key and a target key from
 * getSortedConnectionsKey, then orders every group with the shared sorter, which also fills the
 * column weight maps. removeCollision uses the connection's index in both groups to shift its end
 * points and the bends next to them. When either group is missing, it falls back to a scan of all
 * connections. The two group maps are instance state, emptied by clearSortedConnections and pruned
 * by remove.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;
import com.cyderex.commons.startup.commons.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Ray;

@SuppressWarnings("nls")
public class DefaultManhattanConnectionRouter extends MFManhattanConnectionRouter {

	/**
	 * Lists of connections that share the key getSortedConnectionsKey gives for their source end,
	 * kept in the order the sorter leaves them; the target map below does the same for target
	 * ends.
	 */
	private final Map<AnchorRay, List<IManhattanConnection>> sortedSourceConnectionsMap = Maps.newHashMap();
	private final Map<AnchorRay, List<IManhattanConnection>> sortedTargetConnectionsMap = Maps.newHashMap();	
	
	public DefaultManhattanConnectionRouter(int gap) {
		super(gap);
	}	
	
	@Override
	public void clearSortedConnections() {
		super.clearSortedConnections();
		sortedSourceConnectionsMap.clear();
		sortedTargetConnectionsMap.clear();		
	}

	@Override
	public void remove(Connection connection) {
		super.remove(connection);
		
		// Stops at the first group holding the connection, since one sortConnections pass adds
		// each connection to a single source group and a single target group.
		for (@SuppressWarnings("rawtypes") Map.Entry entry : sortedSourceConnectionsMap.entrySet()) {			
			List list = (List) entry.getValue();
			if (list.contains(connection)) {
				list.remove(connection);
				break;
			}
		}
		for (@SuppressWarnings("rawtypes") Map.Entry entry : sortedTargetConnectionsMap.entrySet()) {			
			List list = (List) entry.getValue();
			if (list.contains(connection)) {
				list.remove(connection);
				break;
			}
		}
	}
	
	private final List<IManhattanConnection> getSortedSourceConnections(AnchorRay anchorRay) {
		return sortedSourceConnectionsMap.get(anchorRay);
	}
	private final List<IManhattanConnection> getSortedTargetConnections(AnchorRay anchorRay) {
		return sortedTargetConnectionsMap.get(anchorRay);
	}	
	/**
	 * Returns the group holding conn at the chosen end together with its key, or null when the
	 * sorted maps are not ready or no group exists for that key.
	 */
	private final Pair<List<IManhattanConnection>, MFManhattanConnectionRouter.AnchorRay> getFamily(IManhattanConnection conn, boolean starting) {
		if(!isSortedMapReady()) {
			return null;
		}
		MFManhattanConnectionRouter.AnchorRay key = getSortedConnectionsKey(conn, starting);
		List<IManhattanConnection> list = starting? this.sortedSourceConnectionsMap.get(key) : this.sortedTargetConnectionsMap.get(key);
		if(list == null) {
			return null;
		}
		return new Pair<List<IManhattanConnection>, MFManhattanConnectionRouter.AnchorRay>(list, key);
	}	
	
	@Override
	protected void removeCollision(IManhattanConnection connection, PointList points) {
		
		// Source ends are spaced twice as far apart as target ends.
		int srcGap = gap * 2;
		int tgxGap = gap * 1;

		Pair<List<IManhattanConnection>, MFManhattanConnectionRouter.AnchorRay> sourceFamily = getFamily(connection, true);
		Pair<List<IManhattanConnection>, MFManhattanConnectionRouter.AnchorRay> targetFamily = getFamily(connection, false);

		// Without both groups the position of the connection among its neighbours is unknown, so
		// the static scan over all connections is used instead.
		if(sourceFamily == null || targetFamily == null) {
			// careless behavior
			removeCollisionWithotuFamily(connection, points, getConnections(), gap);
			return;
		}
		
		Ray sourceRay = sourceFamily.second.ray;
		Ray targetRay = targetFamily.second.ray;
		
		boolean sourceUpDownFlag = ManhattanRayHelper.UP.equals(sourceRay) || ManhattanRayHelper.DOWN.equals(sourceRay);
		List<IManhattanConnection> sourceConnections = sourceFamily.first;
		int sourcePos = sourceConnections.indexOf(connection);
		int sourceConnSize = sourceConnections.size();
		boolean targetUpDownFlag = ManhattanRayHelper.UP.equals(targetRay) || ManhattanRayHelper.DOWN.equals(targetRay);
		List<IManhattanConnection> targetConnections = targetFamily.first;
		int targetPos = targetConnections.indexOf(connection);
		int targetConnSize = targetConnections.size();

		// lastIndex is the bend before the end point. With three points it is 1, so firstBend and
		// lastBend are the same object and both edits below land on it.
		int lastIndex = points.size() -2;
		int endIndex = lastIndex + 1;

		Point start = points.getPoint(0);
		Point firstBend = points.getPoint(1);
		Point lastBend = 1 != lastIndex ? points.getPoint(lastIndex) : firstBend;
		Point end = points.getPoint(endIndex);

		// Centres each group on its anchor. With gap 5, srcGap is 10, and three source connections
		// give sourceSegment 20, so positions 0, 1 and 2 get offsets -10, 0 and 10. Two target
		// connections give targetSegment 5 and offsets -2 and 3, because of integer division.
		int sourceSegment = (sourceConnSize -1) * srcGap;
		int targetSegment = (targetConnSize -1) * tgxGap;

		int sourceDelta = sourcePos * srcGap - sourceSegment/2;			
		int targetDelta = targetPos * tgxGap - targetSegment/2;
		// A vertical ray moves the end sideways in x, and a horizontal ray moves it in y.
		if(sourceUpDownFlag) {
			start.x += sourceDelta;
		}
		else {
			start.y += sourceDelta;
		}
		if(targetUpDownFlag) {
			end.x += targetDelta;
		}
		else {
			end.y += targetDelta;
		}

		// When the two ends face along opposite rays and are less than two gaps apart across them,
		// an end that is alone in its group is lined up with the other end so the path runs
		// straight. If both ends share their groups, neither end moves.
		int step = Math.abs(sourceUpDownFlag? end.x - start.x : end.y - start.y);
		if(step < gap * 2 && sourceRay.x == -targetRay.x && sourceRay.y == -targetRay.y) {
			if(sourceConnSize == 1) {
				if(sourceUpDownFlag) {
					start.x = end.x;
				}
				else {
					start.y = end.y;
				}
			}
			else if(targetConnSize == 1){
				if(sourceUpDownFlag) {
					end.x = start.x;					
				}
				else {
					end.y = start.y;					
				}
			}
		}
		
		// Moving the adjacent bend with its end keeps the first and last segments axis-aligned.
		if(sourceUpDownFlag) {
			firstBend.x = start.x;
		}
		else {
			firstBend.y = start.y;
		}
		if(targetUpDownFlag) {
			lastBend.x = end.x;					
		}
		else {
			lastBend.y = end.y;					
		}

		// PointList.getPoint returns copies, so every changed point has to be written back.
		points.setPoint(start, 0);
		points.setPoint(firstBend, 1);			
		points.setPoint(lastBend, lastIndex);			
		points.setPoint(end, endIndex);			
	}
	
	
	/**
	 * Collects the x and y values of every other connection that shares this one's source or
	 * target anchor and leaves it on the same ray. Each axis-aligned segment of points is then
	 * moved to the value computeAvailableValue picks against those sets.
	 */
	public static void removeCollisionWithotuFamily(IManhattanConnection connection, PointList points, Collection<IManhattanConnection> connections, int gap) {
		final Set<Integer> usedX = Sets.newHashSet();
		final Set<Integer> usedY = Sets.newHashSet();		
		for (Connection conn : connections) {
			if(connection == conn) {
				continue;
			}
			ConnectionAnchor connectionSourceAnchor = connection.getSourceAnchor();
			ConnectionAnchor connectionTargetAnchor = connection.getTargetAnchor();
			ConnectionAnchor connSourceAnchor = conn.getSourceAnchor();
			ConnectionAnchor connTargetAnchor = conn.getTargetAnchor();

			if(connSourceAnchor == connectionSourceAnchor || connTargetAnchor == connectionTargetAnchor) {
				// When both anchors are shared, the source end decides which rays are compared.
				boolean starting = connSourceAnchor == connectionSourceAnchor;
				
				Ray ray1 = ManhattanRayHelper.getRay(connection, starting);
				Ray ray2 = ManhattanRayHelper.getRay(conn, starting);
				if(ray1 != ray2) {
					continue;
				}
				
				// toIntArray yields x, y pairs, so even indexes are x values and odd indexes are y
				// values.
				int[] array = conn.getPoints().toIntArray();
				for (int i = 0; i < array.length; i++) {
					if(i % 2 == 0) {
						usedX.add(array[i]);
					}
					else {
						usedY.add(array[i]);
					}
				}
			}			
		}
		
		// Both points of a segment move together so it stays straight. Each next point is read
		// after the previous step stored it, so a moved bend carries into the following segment.
		for (int i = 0; i < points.size() -1; i++) {
			Point current = points.getPoint(i);
			Point next = points.getPoint(i+1);

			if(current.x == next.x) {
				current.x = next.x = computeAvailableValue(current.x, usedX, gap);
			}
			else if(current.y == next.y) {
				current.y = next.y = computeAvailableValue(current.y, usedY, gap);
			}
			else {
				continue;
			}
			
			points.setPoint(current, i);
			points.setPoint(next, i+1);			
		}		
		
	}
	
	/**
	 * Adds each connection to its source and target groups, creating a list on first use, then
	 * sorts every group in both maps. Groups left from earlier calls stay until
	 * clearSortedConnections and are sorted again here.
	 */
	@Override
	protected void sortConnections(Collection<IManhattanConnection> connections, Map<Connection, Integer> sourceColumnWeightMap, Map<Connection, Integer> targetColumnWeightMap) {		
		
		for (IManhattanConnection conn : connections) {
			AnchorRay sourceKey = getSortedConnectionsKey(conn, true);
			List<IManhattanConnection> sourceConns = sortedSourceConnectionsMap.get(sourceKey);
			if(sourceConns == null) {
				sortedSourceConnectionsMap.put(sourceKey, sourceConns = Lists.newArrayList());
			}
			sourceConns.add(conn);
			
			AnchorRay targetKey = getSortedConnectionsKey(conn, false);
			List<IManhattanConnection> targetConns = sortedTargetConnectionsMap.get(targetKey);
			if(targetConns == null) {
				sortedTargetConnectionsMap.put(targetKey, targetConns = Lists.newArrayList());
			}
			targetConns.add(conn);			
		}
		
		for (Map.Entry<AnchorRay, List<IManhattanConnection>> entry : sortedSourceConnectionsMap.entrySet()) {
			List<IManhattanConnection> list = entry.getValue();
			DefaultManhattanConnectionsSorter.INSTANCE.sortConnectionsList(list, entry.getKey().ray, true, sourceColumnWeightMap);
		}
		
		for (Map.Entry<AnchorRay, List<IManhattanConnection>> entry : sortedTargetConnectionsMap.entrySet()) {
			List<IManhattanConnection> list = entry.getValue();
			DefaultManhattanConnectionsSorter.INSTANCE.sortConnectionsList(list, entry.getKey().ray, false, targetColumnWeightMap);			
		}
	}
}
