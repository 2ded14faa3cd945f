/*
 * Places a larger handle directly on an existing bendpoint of the drawn connection so that it can
 * be dragged to move that bendpoint.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;

public final class AbsoluteBendpointMoveHandle extends
		AbstractAbsoluteBendpointHandle {

	public static final int HANDLE_SIZE = 6;

	public AbsoluteBendpointMoveHandle(ConnectionEditPart owner, int index,
			int locatorIndex) {
		super(owner, index, locatorIndex, "move bendpoint", HANDLE_SIZE);
	}

	@Override
	protected Point getReferencePoint() {
		int locatorIndex = getLocatorIndex();
		// This fills the shared Point.SINGLETON, so the caller must use the result before the next
		// such call.
		return getConnection().getPoints().getPoint(Point.SINGLETON,
				locatorIndex);
	}

}
