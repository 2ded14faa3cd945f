// Stand-in for GEF 3.7's org.eclipse.gef.handles.ConnectionEndpointHandle, which GEF/Draw2d 3.2.100 on Maven
// Central lacks: one handle for either end of a connection, chosen by ConnectionLocator.SOURCE or TARGET.
// Written from its callers (DefaultConnectionEndpointEditPolicy, MeasurementConnectionEditPart) on GEF 3.2's
// ConnectionHandle, doing what 3.2's ConnectionStartHandle and ConnectionEndHandle do for one end each.
package org.eclipse.gef.handles;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.tools.ConnectionEndpointTracker;

public class ConnectionEndpointHandle extends ConnectionHandle {

	private final int endPoint;

	/**
	 * @param endPoint ConnectionLocator.SOURCE or ConnectionLocator.TARGET
	 */
	public ConnectionEndpointHandle(ConnectionEditPart owner, int endPoint) {
		this.endPoint = endPoint;
		setOwner(owner);
		setLocator(new ConnectionLocator(getConnection(), endPoint));
	}

	protected DragTracker createDragTracker() {
		if (isFixed())
			return null;
		ConnectionEndpointTracker tracker = new ConnectionEndpointTracker((ConnectionEditPart) getOwner());
		tracker.setCommandName(endPoint == ConnectionLocator.SOURCE ? RequestConstants.REQ_RECONNECT_SOURCE
				: RequestConstants.REQ_RECONNECT_TARGET);
		tracker.setDefaultCursor(getCursor());
		return tracker;
	}
}
