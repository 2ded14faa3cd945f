/*
 * Handle drawn on the source or target end of a connection. It sits on the first or last drawn
 * point and starts a reconnection drag.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.tools.ConnectionEndpointTracker;

public final class AbsoluteConnectionEndpointHandle extends
		AbstractAbsoluteConnectionHandle {

	private final boolean isSource;
	private final String commandName;

	public AbsoluteConnectionEndpointHandle(ConnectionEditPart owner, int align) {
		super(owner, 6, align);
		setCursor(SharedCursors.SIZEALL);
		// Align 2 selects the source end and align 3 the target end. Any other value throws, so
		// the flag and the command name are always set together.
		if (align == 2) {
			isSource = true;
			commandName = "Reconnection source";
		} else if (align == 3) {
			isSource = false;
			commandName = "Reconnection target";
		} else
			throw new RuntimeException("Invalid align " + align);
	}

	public final void setFixed(boolean fixed) {
		throw new UnsupportedOperationException();
	}

	protected final boolean isFixed() {
		return false;
	}

	@Override
	protected Point getReferencePoint() {
		PointList pointList = getConnection().getPoints();
		if (isSource) {
			return pointList.getPoint(Point.SINGLETON, 0);
		} else {
			return pointList.getPoint(Point.SINGLETON, pointList.size() - 1);
		}
	}

	protected DragTracker createDragTracker() {
		ConnectionEndpointTracker tracker = new ConnectionEndpointTracker(
				getOwner());
		// The names match GEF's reconnect-source and reconnect-target request types, so the
		// tracker sends the request for the end this handle sits on.
		tracker.setCommandName(this.commandName);
		tracker.setDefaultCursor(getCursor());
		return tracker;
	}

}
