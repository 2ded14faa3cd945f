/*
 * Routes draw2d connections as grid-aligned orthogonal polylines that take turns between
 * horizontal and vertical segments. route() picks an outward stub at each anchor. It then builds
 * an alternating list of line coordinates from how the two stub directions relate, and
 * processPositions() snaps each inner line to the gap grid and moves it to a row or column that no
 * other connection holds. Row and column reservations, the per-connection constraints and the
 * per-pass column weights and preferred rays are shared state across connections. routeAll()
 * therefore re-sorts before each pass and then routes every constrained connection in turn.
 * Subclasses supply the column weights and the final collision removal.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.figures.IManhattanConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Ray;
import org.eclipse.draw2d.geometry.Rectangle;

public abstract class MFManhattanConnectionRouter extends AbstractRouter
		implements MFConnectionRouter {

	/**
	 * Aliases of the helper's direction rays, so subclasses and callers can name directions
	 * through the router.
	 */
	public static final Ray UP = ManhattanRayHelper.UP;
	public static final Ray DOWN = ManhattanRayHelper.DOWN;
	public static final Ray LEFT = ManhattanRayHelper.LEFT;
	public static final Ray RIGHT = ManhattanRayHelper.RIGHT;

	/**
	 * Its key set is the set of connections that routeAll() routes; only setConstraint adds keys
	 * and only remove() drops them.
	 */
	private final Map<IManhattanConnection, ManhattanConstraint> constraints;
	/**
	 * Maps a row coordinate to the connections whose horizontal segments hold that row; an index
	 * is dropped once its last connection leaves, so an absent key means a free row.
	 */
	private final Map<Integer, Collection<Connection>> rowsUsed;
	private final Map<Integer, Collection<Connection>> colsUsed;
	/**
	 * Grid spacing used for snapping, stub lengths and the free-line search; the constructor
	 * asserts it is positive.
	 */
	protected final int gap;

	public MFManhattanConnectionRouter(int gap) {
		this.constraints = Maps.newHashMap();
		this.rowsUsed = Maps.newHashMap();
		this.colsUsed = Maps.newHashMap();
		this.gap = gap;
		Assert.isTrue(gap > 0, "Invalid gap " + gap);
	}

	protected final int getGap() {
		return this.gap;
	}

	/**
	 * Length of the stub drawn straight out of each anchor before the first turn, e.g. gap 5 gives
	 * 10.
	 */
	protected int getAdjustingValue() {
		return this.gap * 2;
	}

	public int getRaySize() {
		return getGap();
	}

	/**
	 * Only frees the connection's rows and columns; its constraint and sort data stay, so it is
	 * still routed by routeAll().
	 */
	public final void invalidate(Connection connection) {
		removeReservedLines(connection);
	}

	/**
	 * Full detach: frees reserved lines, drops the constraint (notifying storage listeners) and
	 * clears the connection's weights and preferred rays.
	 */
	public void remove(Connection connection) {
		removeReservedLines(connection);
		if (connection instanceof IManhattanConnection)
			removeConstraints((IManhattanConnection) connection);
		this.sourceColumnWeightMap.remove(connection);
		this.targetColumnWeightMap.remove(connection);
		this.preferredSourceRayMap.remove(connection);
		this.preferredTargetRayMap.remove(connection);
	}

	private void removeReservedLines(Connection connection) {
		removeReservedLines(this.rowsUsed, connection);
		removeReservedLines(this.colsUsed, connection);
	}

	private static void removeReservedLines(
			Map<Integer, Collection<Connection>> map, Connection connection) {
		// Empty indexes are collected first and removed after the loop, because removing keys
		// while iterating keySet() would fail.
		Collection<Integer> indexesToRemove = Sets.newHashSet();
		for (Integer i : map.keySet()) {
			Collection<Connection> conns = map.get(i);
			if (conns != null && conns.remove(connection) && conns.isEmpty())
				indexesToRemove.add(i);
		}
		for (Integer i : indexesToRemove)
			map.remove(i);
	}

	protected Point getEndPoint(Connection connection) {
		// The target end is located as seen from the source anchor's reference point; a
		// ManhattanNodeAnchor also receives the connection so it can place each connection
		// differently.
		return doGetEndPoint(connection);
	}

	private static Point doGetEndPoint(Connection connection) {
		Point ref = connection.getSourceAnchor().getReferencePoint();
		ConnectionAnchor targetAnchor = connection.getTargetAnchor();
		Point ref2 = null;

		if (targetAnchor instanceof ManhattanNodeAnchor) {
			ManhattanNodeAnchor manhattanNodeAnchor = (ManhattanNodeAnchor) targetAnchor;
			ref2 = manhattanNodeAnchor.getLocation(ref, connection);
		} else {
			ref2 = targetAnchor.getLocation(ref);
		}
		return new PrecisionPoint().setLocation(ref2);
	}

	protected Point getStartPoint(Connection connection) {
		return doGetStartPoint(connection);
	}

	/**
	 * Mirror of doGetEndPoint: the source location is computed toward the target anchor's
	 * reference point, and the result is returned as a new PrecisionPoint.
	 */
	private static Point doGetStartPoint(Connection connection) {

		Point ref = connection.getTargetAnchor().getReferencePoint();
		ConnectionAnchor sourceAnchor = connection.getSourceAnchor();
		Point ref2 = null;

		if (sourceAnchor instanceof ManhattanNodeAnchor) {
			ManhattanNodeAnchor manhattanNodeAnchor = (ManhattanNodeAnchor) sourceAnchor;
			ref2 = manhattanNodeAnchor.getLocation(ref, connection);
		} else {
			ref2 = sourceAnchor.getLocation(ref);
		}

		return new PrecisionPoint().setLocation(ref2);
	}

	/**
	 * Reservations are sets, so reserving the same column twice for one connection has no further
	 * effect.
	 */
	protected final void reserveColumn(Connection connection, Integer column) {
		Collection<Connection> conns = this.colsUsed.get(column);
		if (conns == null)
			this.colsUsed.put(column, conns = Sets.newHashSet());
		conns.add(connection);
	}

	protected final void reserveRow(Connection connection, Integer row) {
		Collection<Connection> conns = this.rowsUsed.get(row);
		if (conns == null)
			this.rowsUsed.put(row, conns = Sets.newHashSet());
		conns.add(connection);
	}

	/**
	 * Subclasses can override
	 */
	protected boolean isFreeColumn(Integer column, Connection connection) {
		// The default ignores the connection: a column held by any connection, even this one,
		// counts as taken. route() frees the connection's own lines before it reserves new ones,
		// so this works.
		return getConnectionsByColumn(column).isEmpty();
	}

	/**
	 * Subclasses can override
	 */
	protected boolean isFreeRow(Integer row, Connection connection) {
		return getConnectionsByRow(row).isEmpty();
	}

	protected final Collection<Connection> getConnectionsByColumn(
			Integer column) {
		// Returns a read-only view, or an empty set when the column was never reserved, so callers
		// never receive null.
		Collection<Connection> conns = this.colsUsed.get(column);
		if (conns == null)
			return Collections.emptySet();
		return Collections.unmodifiableCollection(conns);
	}

	protected final Collection<Connection> getConnectionsByRow(Integer row) {
		Collection<Connection> conns = this.rowsUsed.get(row);
		if (conns == null)
			return Collections.emptySet();
		return Collections.unmodifiableCollection(conns);
	}

	private int getColumnNear(Connection connection, int r, int n, int x,
			Map<Connection, Integer> columnWeightMap) {
		// A stored weight bypasses both the free check and the reservation; e.g. r 40, weight -2,
		// gap 10 gives column 20. A weight of 0 returns r itself.
		Integer columnWeight = columnWeightMap != null ? columnWeightMap
				.get(connection) : null;

		// Forcefully try to map the weight ignoring 0 value
		if (columnWeight != null) {
			return r + columnWeight.intValue() * this.gap;
		}

		int min = Math.min(n, x);
		int max = Math.max(n, x);

		// When both neighbours lie on one side of r, the range is mirrored around r so r sits in
		// the middle: r 40, n 60, x 90 gives min 20, max 60.
		if (min > r) {
			max = min;
			min = r - (min - r);
		}
		if (max < r) {
			min = max;
			max = r + (r - max);
		}

		int proximity = 0;
		int direction = -1;
		// Candidates are tried in the order r, r+gap, r-gap, r+2gap, r-2gap and so on. The first
		// free one is reserved and returned. Reaching a range bound returns one gap back inside
		// without reserving anything. When proximity reaches |r| the loop stops and r is returned
		// unreserved; for r 0 the loop never runs.
		while (proximity < Math.abs(r)) {
			Integer i = new Integer(r + proximity
					* direction);
			if (isFreeColumn(i, connection)) {
				reserveColumn(connection, i);
				return i;
			}
			int j = i;
			if (j <= min)
				return j + this.gap;
			if (j >= max)
				return j - this.gap;
			if (direction == 1)
				direction = -1;
			else {
				direction = 1;
				proximity += this.gap;
			}
		}
		return r;
	}

	/**
	 * Same search as getColumnNear for rows, but it takes no weight map, so every row goes through
	 * the free check.
	 */
	private int getRowNear(Connection connection, int r, int n, int x) {
		int min = Math.min(n, x);
		int max = Math.max(n, x);

		if (min > r) {
			max = min;
			min = r - (min - r);
		}
		if (max < r) {
			min = max;
			max = r + (r - max);
		}

		int proximity = 0;
		int direction = -1;
		while (proximity < Math.abs(r)) {
			Integer i = new Integer(r + proximity
					* direction);
			if (isFreeRow(i, connection)) {
				reserveRow(connection, i);
				return i;
			}
			int j = i;
			if (j <= min)
				return j + this.gap;
			if (j >= max)
				return j - this.gap;
			if (direction == 1)
				direction = -1;
			else {
				direction = 1;
				proximity += this.gap;
			}
		}
		return r;
	}

	/**
	 * positions hold alternating coordinates, y first when horizontal is true. They are framed by
	 * the start coordinate on one side and the end coordinate on the other, and the end side takes
	 * x or y by parity so the axes keep taking turns. Each point pairs the current coordinate with
	 * the previous one, and the flag flips after every point.
	 */
	protected void processPositions(Point start, Point end,
			List<Integer> positions, boolean horizontal, IManhattanConnection conn) {
		int[] pos = new int[positions.size() + 2];
		if (horizontal)
			pos[0] = start.x;
		else
			pos[0] = start.y;

		int i;
		for (i = 0; i < positions.size(); i++)
			pos[i + 1] = positions.get(i).intValue();

		if (horizontal == (positions.size() % 2 == 1))
			pos[++i] = end.x;
		else
			pos[++i] = end.y;

		PointList points = new PointList();
		points.addPoint(new Point(start.x, start.y));

		for (i = 2; i < pos.length - 1; i++) {

			int current = pos[i];
			if (i < pos.length - 2) {

				// First, calculate maximum left and right coordinates

				int min = pos[i - 2];
				// min and max are the coordinates on the same axis two steps back and two ahead,
				// so a moved line stays between its neighbouring lines of that axis.
				int max = pos[i + 2];

				// Adjust depending gap
				current = Math.round(current / this.gap) * this.gap;
				// Integer division truncates before the round, so with gap 10 the value 47 becomes
				// 40 and -47 becomes -40.
				min = Math.round(min / this.gap) * this.gap;
				max = Math.round(max / this.gap) * this.gap;

				if (horizontal) {

					Map<Connection, Integer> columnWeightMap = null;

					// Column weights apply only to the first inner column, next to the source, and
					// to the last one, next to the target; the columns between go through the free
					// search alone.
					if (i == 2)
						columnWeightMap = sourceColumnWeightMap;
					else if (i == pos.length - 3)
						columnWeightMap = targetColumnWeightMap;

					current = getColumnNear(conn, current, min, max,
							columnWeightMap);
				} else {
					current = getRowNear(conn, current, min, max);
				}
				pos[i] = current;
			}
			// The endpoints of pos (i 1 and the final index) are never moved, so the first and
			// last inner points stay on the anchors' own lines.
			Point p = null;
			int prev = pos[i - 1];
			if (horizontal)
				p = new Point(current, prev);
			else
				p = new Point(prev, current);
			points.addPoint(p);
			horizontal = !horizontal;
		}
		points.addPoint(new Point(end.x, end.y));
		// The subclass may add or move points here to avoid obstacles before the spike collapse
		// below.
		removeCollision(conn, points);

		// removeCollision may introduce four-point spikes:
		// if found, collapse them into a straight segment.
		int[] pts = points.toIntArray();
		// Eight ints mean four points. If all four share one x (or one y), the route is a straight
		// line with detours, so it becomes two points on a free column (or row) found with an
		// unbounded range.
		if (pts.length == 8) {
			Point firstPoint = points.getFirstPoint();
			Point lastPoint = points.getLastPoint();
			int x = pts[0];
			int y = pts[1];
			Boolean straitVertical = null;
			if (x == pts[pts.length - 2]) {
				straitVertical = true;
				for (int j = 2; j < pts.length - 2; j = j + 2)
					if (pts[j] != x) {
						straitVertical = null;
						break;
					}
			} else if (y == pts[pts.length - 1]) {
				straitVertical = false;
				for (int j = 3; j < pts.length - 1; j = j + 2)
					if (pts[j] != y) {
						straitVertical = null;
						break;
					}
			}
			if (straitVertical != null) {
				if (straitVertical) {
					int current = x;
					current = getColumnNear(conn, current, Integer.MIN_VALUE,
							Integer.MAX_VALUE, null);
					lastPoint.x = current;
					firstPoint.x = current;
				} else {
					int current = y;
					current = getRowNear(conn, current, Integer.MIN_VALUE,
							Integer.MAX_VALUE);
					lastPoint.y = current;
					firstPoint.y = current;
				}
				points.removeAllPoints();
				points.addPoint(firstPoint);
				points.addPoint(lastPoint);
			}
		}

		conn.setPoints(points);
	}

	/**
	 * Routes that are not Manhattan connections are drawn directly; a connection that lacks either
	 * anchor is left untouched.
	 */
	public void route(Connection conn) {
		if (!(conn instanceof IManhattanConnection)) {
			MFRouterHelper.directRoute(conn);
			return;
		}

		ConnectionAnchor sourceAnchor = conn.getSourceAnchor();
		ConnectionAnchor targetAnchor = conn.getTargetAnchor();
		if (sourceAnchor == null || targetAnchor == null)
			return;

		int adjustingValue = getAdjustingValue();

		// find the four connection points
		Point startPoint = getStartPoint(conn);
		Point startPointRay = startPoint.getCopy();
		Point endPoint = getEndPoint(conn);
		Point endPointRay = endPoint.getCopy();

		// Each component is at most -adjustingValue and at most both points' coordinates, so
		// subtracting it gives non-negative coordinates. E.g. start x 5, end x 200, adjusting 20
		// gives offset x -20 and start x 25. This matters because the free-line search range is
		// bounded by |r|.
		Point offset = new Point(Math.min(-adjustingValue,
				Math.min(startPointRay.x, endPointRay.x)), Math.min(
				-adjustingValue, Math.min(startPointRay.y, endPointRay.y)));

		// normalizing
		conn.translateToRelative(startPointRay);
		conn.translateToRelative(endPointRay);
		conn.translateToRelative(offset);

		startPointRay.x -= offset.x;
		startPointRay.y -= offset.y;
		endPointRay.x -= offset.x;
		endPointRay.y -= offset.y;

		Ray startRay = new Ray(startPointRay);
		Ray endRay = new Ray(endPointRay);

		// find the four rays.
		// create and align two auxiliary points
		Ray startNormalizedRay = ManhattanRayHelper.getNormalizedRay(
				sourceAnchor, startPoint, true);
		// The start ray is asked for as outgoing and the end ray as incoming; these directions
		// drive every case below.
		Ray endNormalizedRay = ManhattanRayHelper.getNormalizedRay(
				targetAnchor, endPoint, false);

		boolean startingHorizontal = startNormalizedRay.isHorizontal();
		boolean horizontal = startingHorizontal;

		// Moves each stub end out from its anchor by adjustingValue along the anchor's normalized
		// ray.
		startRay.x += startNormalizedRay.x * adjustingValue;
		startRay.y += startNormalizedRay.y * adjustingValue;

		endRay.x += endNormalizedRay.x * adjustingValue;
		endRay.y += endNormalizedRay.y * adjustingValue;

		// Vector from the start stub end to the end stub end, used to test whether each stub faces
		// toward or away from the other end.
		Ray mainRay = new Ray(startRay, endRay);

		// routing position list
		List<Integer> positions = Lists.newArrayList();

		// The first line is the start stub's own row (or column), so the route leaves the anchor
		// straight; addSegment returns the flipped axis for the next line.
		horizontal = addSegment(horizontal ? startRay.y : startRay.x, positions,
				horizontal);

		// compute similarity for ray buildings
		int normalizedProduct = startNormalizedRay.dotProduct(endNormalizedRay);

		// A negative start projection means the start stub points away from the end; a positive
		// end projection means the end stub points away from the start, since the end ray faces
		// out of the target.
		int startProjection = startNormalizedRay.dotProduct(mainRay);
		int endProjection = endNormalizedRay.dotProduct(mainRay);

		boolean startProjectionTest = startProjection < 0;
		boolean endProjectionTest = endProjection > 0;

		int scaleRayRatio = gap * 2;

		// Points scaleRayRatio further out than each stub end; the similarity with them gives the
		// extra line used when a stub must first run outward before it turns back.
		Ray startScaledRay = startRay.getAdded(startNormalizedRay
				.getScaled(scaleRayRatio));
		Ray endScaledRay = endRay.getAdded(endNormalizedRay
				.getScaled(scaleRayRatio));

		int startSimilarity;
		int endSimilarity;

		startSimilarity = startNormalizedRay.similarity(startScaledRay);
		endSimilarity = endNormalizedRay.similarity(endScaledRay);

		// Use constraint value
		Float sourceDistance = ManhattanConstraint.ManhattanConstraintValue.EMPTY;
		// The constraint is consulted only when the stubs are perpendicular or opposed;
		// sourceDistance picks the y or x distance depending on the start axis and whether the
		// start faces away.
		ManhattanConstraint constraint = (ManhattanConstraint) getConstraint(conn);
		if (constraint != null && normalizedProduct <= 0) {
			ManhattanConstraint.ManhattanConstraintValue constraintValue = constraint
					.getConstraintValue();
			if (constraintValue != null) {
				if (startProjectionTest == startingHorizontal)
					sourceDistance = constraintValue.ySourceDistance;
				else
					sourceDistance = constraintValue.xSourceDistance;
			}
		}

		// Middle line between the stub ends, or a fixed distance from the start stub when a
		// constraint value is set.
		Ray averageRay = getMiddleRay(startRay, endRay, sourceDistance);

		// Perpendicular stubs that face each other need no middle lines and form an L; if either
		// faces away, two lines are added, each an outward line or the middle line.
		if (normalizedProduct == 0) {
			if (startProjectionTest || endProjectionTest) {
				if (startProjectionTest)
					horizontal = addSegment(startSimilarity, positions,
							horizontal);
				else
					horizontal = addSegment(horizontal ? averageRay.y
							: averageRay.x, positions, horizontal);
				if (endProjectionTest)
					horizontal = addSegment(endSimilarity, positions,
							horizontal);
				else
					horizontal = addSegment(horizontal ? averageRay.y
							: averageRay.x, positions, horizontal);
			}
		} else if (normalizedProduct > 0) {
			// Parallel stubs in the same direction get one line past the farther-reaching stub.
			if (startProjectionTest) {
				horizontal = addSegment(endSimilarity, positions, horizontal);
			} else
				horizontal = addSegment(startSimilarity, positions, horizontal);
		} else if (normalizedProduct < 0) {
			// Opposed stubs share one middle line; when the start faces away, outward lines at
			// both ends wrap around first.
			if (startProjectionTest)
				horizontal = addSegment(startSimilarity, positions, horizontal);
			horizontal = addSegment(
					horizontal ? averageRay.y : averageRay.x, positions,
					horizontal);
			if (startProjectionTest)
				horizontal = addSegment(endSimilarity, positions, horizontal);
		}

		// end building
		horizontal = addSegment(horizontal ? endRay.y : endRay.x, positions,
				horizontal);

		// Adjust position with offset
		List<Integer> newPositions = Lists.newArrayList();
		// Adds back the offset removed earlier. Index parity matches the first segment's axis:
		// when starting horizontally, even indexes are y values.
		for (int i = 0; i < positions.size(); i++) {
			int p = positions.get(i);
			if ((i % 2 == 0) == startingHorizontal)
				newPositions.add(p + offset.y);
			else
				newPositions.add(p + offset.x);
		}

		startPointRay.x += offset.x;
		startPointRay.y += offset.y;
		endPointRay.x += offset.x;
		endPointRay.y += offset.y;

		// The connection's old rows and columns are freed just before the new ones are reserved,
		// so it does not block its own previous path.
		removeReservedLines(conn);
		processPositions(startPointRay, endPointRay, newPositions,
				startingHorizontal, (IManhattanConnection) conn);
	}

	/**
	 * Appends one line coordinate and returns the other orientation, which keeps the alternation
	 * in one place.
	 */
	private static final boolean addSegment(int pos, List<Integer> positions,
			boolean horizontal) {
		if ("".equals("2"))
			System.out.println("Add segment " + (horizontal ? "V" : "H") + " "
					+ pos);
		positions.add(Integer.valueOf(pos));
		return !horizontal;
	}

	/**
	 * Without a constraint value it returns the midpoint, e.g. (10,10) and (110,50) give (60,30).
	 * A value of 25 moves both axes by 25, giving (35,35). EMPTY is compared by identity, so only
	 * that exact object means midpoint.
	 */
	private static final Ray getMiddleRay(Ray r1, Ray r2, Float sourceDistance) {
		float dx = r2.x - r1.x;
		float dy = r2.y - r1.y;
		float x = ManhattanConstraint.ManhattanConstraintValue.EMPTY == sourceDistance ? dx / 2.0f
				: sourceDistance.floatValue();
		float y = ManhattanConstraint.ManhattanConstraintValue.EMPTY == sourceDistance ? dy / 2.0f
				: sourceDistance.floatValue();
		return new Ray((int) (r1.x + x), (int) (r1.y + y));
	}

	/**
	 * Accepts null or a Manhattan connection only; anything else fails the precondition with
	 * IllegalArgumentException.
	 */
	public Object getConstraint(Connection connection) {
		Preconditions.checkArgument(connection == null
				|| connection instanceof IManhattanConnection);
		return this.constraints.get(connection);
	}

	/**
	 * Told when a connection's constraint is stored (so the router routes it) and when the
	 * connection is removed from the router.
	 */
	public interface ManhattanStoregeListener {
		/**
		 * Receives the constraint as stored, which may be null when a connection's constraint is
		 * replaced by null.
		 */
		void connectionAdded(Connection connection, ManhattanConstraint constraint);

		void connectionRemoved(Connection connection);
	}

	/**
	 * Listeners are kept in order of registration and notified in that order.
	 */
	private final List<ManhattanStoregeListener> storegeListeners = new ArrayList<ManhattanStoregeListener>();

	/**
	 * Registering a listener twice has no effect.
	 */
	public final void addStoregeListener(ManhattanStoregeListener listener) {
		if (!this.storegeListeners.contains(listener))
			this.storegeListeners.add(listener);
	}

	private void removeConstraints(IManhattanConnection connection) {
		this.constraints.remove(connection);
		for (ManhattanStoregeListener listener : this.storegeListeners)
			listener.connectionRemoved(connection);
	}

	/**
	 * Only a changed constraint is stored and announced. Setting null on a connection with no
	 * constraint stores nothing, while replacing a constraint with null keeps the key, so
	 * routeAll() still routes it.
	 */
	public void setConstraint(Connection connection, Object constraint) {
		Preconditions.checkArgument(connection == null
				|| connection instanceof IManhattanConnection);
		ManhattanConstraint oldConstraint = this.constraints.get(connection);
		ManhattanConstraint newConstraint = (ManhattanConstraint) constraint;
		if (!ObjectUtils.equals(oldConstraint, newConstraint)) {
			this.constraints.put((IManhattanConnection) connection, newConstraint);
			for (ManhattanStoregeListener listener : this.storegeListeners)
				listener.connectionAdded(connection, newConstraint);
		}
	}

	/**
	 * Called with the full point list after line reservation; the implementation edits the list in
	 * place.
	 */
	protected abstract void removeCollision(IManhattanConnection conn,
			PointList points);

	/**
	 * Snaps v down to the grid, then walks outward in alternate directions: v+gap, v-gap, v+2gap,
	 * v-2gap. E.g. v 23, gap 10, used {20,30} gives 10. After 1000 tries it prints a trace and
	 * returns the last tried value.
	 */
	protected static final int computeAvailableValue(int v,
			Set<Integer> usedV, int gap) {
		v = Math.round(v / gap) * gap;
		int sign = 1;
		int factor = 1;
		while (usedV.contains(v)) {
			v = v + sign * factor * gap;
			factor++;
			sign = sign * -1;
			if (factor > 1000) {
				new Exception("Loop occurred").printStackTrace();
				break;
			}
		}
		return v;
	}

	/**
	 * Read-only view over the constraint keys; routeAll() iterates this view directly.
	 */
	protected Collection<IManhattanConnection> getConnections() {
		return Collections.unmodifiableSet(this.constraints.keySet());
	}

	/**
	 * Each pass re-sorts and reroutes every constrained connection, so later passes see the
	 * reservations made by earlier ones. Connections are revalidated only after all passes, and
	 * any failure, including a non-positive pass count, is logged instead of thrown.
	 */
	@Override
	public final void routeAll() {
		try {
			int cnt = getInteractions();
			Preconditions.checkState(cnt > 0);
			for (int i = 0; i < cnt; i++) {
				sortConnections();
				for (Connection connection : getConnections()) {
					route(connection);
				}
			}
			for (Connection connection : getConnections())
				connection.revalidate();
		} catch (Throwable e) {
			Logs.logError(e, MFUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Number of routing passes; must be positive.
	 */
	protected int getInteractions() {
		return 2;
	}

	/**
	 * Column weights written by the subclass's sortConnections; getColumnNear reads them for the
	 * first inner column of a route (source) and the last one (target).
	 */
	private final Map<Connection, Integer> sourceColumnWeightMap = Maps
			.newHashMap();
	private final Map<Connection, Integer> targetColumnWeightMap = Maps
			.newHashMap();
	/**
	 * True only after a full sort; clearSortedConnections resets it at the start of each pass.
	 */
	private boolean sortedMapReady = false;

	protected final boolean isSortedMapReady() {
		return sortedMapReady;
	}

	private final Map<Connection, Ray> preferredSourceRayMap = Maps
			.newHashMap();
	private final Map<Connection, Ray> preferredTargetRayMap = Maps
			.newHashMap();

	/**
	 * Angle from source to target with y negated, so up is positive, in the range (-π, π]. A
	 * target within halfHeight vertically gives 0. E.g. a target 10 left and 10 above gives
	 * atan(-1)+π = 3π/4.
	 */
	private static final double computeSortingConnectionValue(Point src,
			Point tgx, double halfHeight) {
		double dy = -(tgx.y - src.y);
		if (Math.abs(dy) <= halfHeight)
			return 0.0;
		double dx = tgx.x - src.x;
		double atan = 0.0;
		// A vertical target gives ±π/2. dy cannot be 0 here, because that case returned earlier.
		if (dx == 0)
			atan = Math.signum(dy) * Math.PI / 2;
		else {
			atan = Math.atan(dy / dx);
			if (dx < 0)
				atan += Math.signum(dy) * Math.PI;
		}
		return atan;
	}

	/**
	 * Groups connections by source and by target anchor, sorts each source group by angle, asks
	 * node anchors for preferred rays, and finally lets the subclass fill the column weights.
	 */
	private void sortConnections() {
		clearSortedConnections();
		Map<ConnectionAnchor, List<Connection>> connectionsBySourceAnchor = Maps
				.newHashMap();
		Map<ConnectionAnchor, List<Connection>> connectionsByTargetAnchor = Maps
				.newHashMap();
		for (Connection conn : getConnections()) {
			ConnectionAnchor sourceAnchor = conn.getSourceAnchor();
			if (sourceAnchor != null) {
				List<Connection> outgoingConnections = connectionsBySourceAnchor
						.get(sourceAnchor);
				if (outgoingConnections == null) {
					outgoingConnections = new ArrayList<Connection>();
					connectionsBySourceAnchor.put(sourceAnchor,
							outgoingConnections);
				}
				// The contains check keeps a connection from appearing twice in one anchor's
				// group.
				if (!outgoingConnections.contains(conn))
					outgoingConnections.add(conn);
			}
			ConnectionAnchor targetAnchor = conn.getTargetAnchor();
			if (targetAnchor != null) {
				List<Connection> outgoingConnections = connectionsByTargetAnchor
						.get(targetAnchor);
				if (outgoingConnections == null) {
					outgoingConnections = new ArrayList<Connection>();
					connectionsByTargetAnchor.put(targetAnchor,
							outgoingConnections);
				}
				if (!outgoingConnections.contains(conn))
					outgoingConnections.add(conn);
			}
		}

		final Map<Connection, Double> sourceValuesMap = Maps.newHashMap();

		// Compute the angle value of each connection
		for (List<Connection> list : connectionsBySourceAnchor.values()) {
			for (Connection conn : list) {
				ConnectionAnchor srcConnectionAnchor = conn.getSourceAnchor();
				ConnectionAnchor tgxConnectionAnchor = conn.getTargetAnchor();
				Point src = srcConnectionAnchor.getReferencePoint();
				Point tgx = tgxConnectionAnchor.getReferencePoint();

				IFigure srcConnectionAnchorOwnerFigure = srcConnectionAnchor
						.getOwner();
				Rectangle srcBounds = srcConnectionAnchorOwnerFigure == null ? new Rectangle()
						: srcConnectionAnchorOwnerFigure
								.getBounds();

				// Integer division halves the owner's height before the widening, e.g. height 25
				// gives 12.0; an anchor without an owner uses an empty rectangle, giving 0.
				double halfHeight = srcBounds.height / 2;
				double atan = computeSortingConnectionValue(src, tgx,
						halfHeight);

				sourceValuesMap.put(conn, Double.valueOf(atan));
			}
			// Steeper connections come first, since the order is by descending absolute angle; a
			// comparison failure is logged and treated as equal.
			Collections.sort(list, new Comparator<Connection>() {
				@Override
				public int compare(Connection o1, Connection o2) {
					try {
						double atan1 = Math.abs((sourceValuesMap.get(o1))
								.doubleValue());
						double atan2 = Math.abs((sourceValuesMap.get(o2))
								.doubleValue());
						if (atan1 > atan2)
							return -1;
						if (atan1 < atan2)
							return 1;
						return 0;
					} catch (Throwable e) {
						Logs.logError(e, MFUIPlugin.getDefault().getBundle());
						return 0;
					}
				}
			});
		}
		for (Map.Entry<ConnectionAnchor, List<Connection>> entry : connectionsBySourceAnchor
				.entrySet()) {
			ConnectionAnchor anchor = entry.getKey();
			List<Connection> connections = entry.getValue();
			if (anchor instanceof ManhattanNodeAnchor) {
				Map<Connection, Ray> temp = ((ManhattanNodeAnchor) anchor)
						.computePreferredSourceRays(connections, sourceValuesMap);
				if (temp != null)
					preferredSourceRayMap.putAll(temp);
			}
		}

		for (Map.Entry<ConnectionAnchor, List<Connection>> entry : connectionsByTargetAnchor
				.entrySet()) {
			ConnectionAnchor anchor = entry.getKey();
			List<Connection> connections = entry.getValue();
			if (anchor instanceof ManhattanNodeAnchor) {
				// Target rays are computed after all source rays and receive a read-only view of
				// them.
				Map<Connection, Ray> temp = ((ManhattanNodeAnchor) anchor)
						.computePreferredTargetRays(connections,
								Collections.<Connection, Ray> unmodifiableMap(
										preferredSourceRayMap));
				if (temp != null)
					preferredTargetRayMap.putAll(temp);
			}
		}

		// Runs last, so the subclass sees the groups and preferred rays of this pass.
		sortConnections(getConnections(), sourceColumnWeightMap,
				targetColumnWeightMap);
		sortedMapReady = true;
	}

	protected abstract void sortConnections(
			Collection<IManhattanConnection> connections,
			Map<Connection, Integer> sourceColumnWeights,
			Map<Connection, Integer> targetColumnWeights);

	/**
	 * Builds the grouping key for one end of a connection from its anchor and the normalized ray
	 * at that end's point.
	 */
	public static final AnchorRay getSortedConnectionsKey(
			IManhattanConnection conn, boolean starting) {
		ConnectionAnchor anchor = starting ? conn.getSourceAnchor() : conn
				.getTargetAnchor();
		Point point = starting ? doGetStartPoint(conn) : doGetEndPoint(conn);
		Ray ray = ManhattanRayHelper.getNormalizedRay(anchor, point, starting);
		return new AnchorRay(anchor, ray);
	}

	public static final class AnchorRay {

		public final ConnectionAnchor anchor;

		public final Ray ray;
		/**
		 * Both fields are final and checked non-null, so the hash is computed once in the
		 * constructor.
		 */
		private final int fHashCode;
		private String asString;

		public AnchorRay(ConnectionAnchor anchor, Ray ray) {
			this.anchor = Preconditions.checkNotNull(anchor);
			this.ray = Preconditions.checkNotNull(ray);
			fHashCode = Objects.hashCode(anchor, ray);
		}

		private String computeAsString() {
			return getClass().getSimpleName() + "{" + anchor + " ; " + ray + "}";
		}

		@Override
		public final String toString() {
			// The string is built on first use and cached.
			if (this.asString == null)
				this.asString = computeAsString();
			if (this.asString == null)
				this.asString = super.toString();
			return this.asString;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof AnchorRay) {
				AnchorRay other = (AnchorRay) obj;
				if (Objects.equal(anchor, other.anchor)
						&& Objects.equal(ray, other.ray))
					return true;
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return fHashCode;
		}

		/**
		 * Same ray paired with the anchor's counterpart; null for anchors that are not node
		 * anchors.
		 */
		public AnchorRay getOtherAnchorRay() {
			if (!(anchor instanceof ManhattanNodeAnchor))
				return null;
			ManhattanNodeAnchor otherAnchor = ((ManhattanNodeAnchor) anchor)
					.getOtherManhattanNodeAnchor();
			return new AnchorRay(otherAnchor, ray);
		}
	}

	/**
	 * Resets all per-pass sort data; column weights and preferred rays from the previous pass are
	 * gone until the next sort completes.
	 */
	public void clearSortedConnections() {
		this.sortedMapReady = false;
		this.sourceColumnWeightMap.clear();
		this.targetColumnWeightMap.clear();
		this.preferredSourceRayMap.clear();
		this.preferredTargetRayMap.clear();
	}

	/**
	 * Returns null when no node anchor proposed a ray for the connection in the current pass.
	 */
	public final Ray getPreferredRay(Connection connection, boolean isSource) {
		if (isSource)
			return this.preferredSourceRayMap.get(connection);
		return this.preferredTargetRayMap.get(connection);
	}
}
