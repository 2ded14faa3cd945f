/*
 * Positions a small handle at the midpoint of one segment of the drawn connection, and dragging it
 * through the shared bendpoint handle base creates a new bendpoint there.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;

public final class AbsoluteBendpointCreationHandle extends
		AbstractAbsoluteBendpointHandle {

	public static final int HANDLE_SIZE = 4;

	public AbsoluteBendpointCreationHandle(ConnectionEditPart owner, int index,
			int locatorIndex) {
		super(owner, index, locatorIndex, "create bendpoint", HANDLE_SIZE);
	}

	@Override
	protected Point getReferencePoint() {
		int locatorIndex = getLocatorIndex();
		Connection conn = getConnection();
		PointList pointList = conn.getPoints();
		Point p1 = pointList.getPoint(locatorIndex);
		Point p2 = pointList.getPoint(locatorIndex + 1);
		// Integer division truncates, so p1 (10, 20) and p2 (31, 40) give (20, 30). locatorIndex +
		// 1 must still be a valid point index.
		return new Point((p2.x - p1.x) / 2 + p1.x, (p2.y - p1.y) / 2 + p1.y);
	}

}
