/*
 * Supplies endpoint editing for graph connections: a drag feedback helper and a set of selection
 * handles. getFeedbackHelper builds the helper on first use and caches it, and
 * eraseConnectionMoveFeedback clears that cache, so each new drag gets a helper bound to the
 * current connection and to whichever end is moving. The handles come from the host itself when it
 * is a fake connection part. Otherwise they depend on whether the handle layer is scalable and
 * whether the connection figure is a polyline figure.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.internal.mf.ui.editpolicies.AbsoluteConnectionEndpointHandle;
import com.cyderex.commons.mf.ui.editpolicies.AbsoluteConnectionMoveHandle;
import com.cyderex.commons.mf.ui.editpolicies.PolylineMoveHandle;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.editpolicies.FeedbackHelper;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.ConnectionEndpointHandle;
import org.eclipse.gef.requests.ReconnectRequest;

public final class DefaultConnectionEndpointEditPolicy extends ConnectionEndpointEditPolicy {

	/**
	 * Helper cached between getFeedbackHelper calls during one drag; null outside a drag or after
	 * the feedback is erased.
	 */
	private FeedbackHelper feedbackHelper;

	/**
	 * @see org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy#eraseConnectionMoveFeedback(org.eclipse.gef.requests.ReconnectRequest)
	 */
	@Override
	protected void eraseConnectionMoveFeedback(ReconnectRequest request) {
		super.eraseConnectionMoveFeedback(request);
		// Clearing the cache here means the next drag builds a new helper, whose moving-start flag
		// matches that drag rather than the previous one.
		feedbackHelper = null;
	}

	/**
	 * @see org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy#getFeedbackHelper(org.eclipse.gef.requests.ReconnectRequest)
	 */
	@Override
	protected FeedbackHelper getFeedbackHelper(ReconnectRequest request) {
		// The helper is created only once per drag, so the connection and the moving-start flag
		// are read from the first request of the drag.
		if (feedbackHelper == null) {
			feedbackHelper = new FeedbackHelper() {

				/**
				 * @see org.eclipse.gef.editpolicies.FeedbackHelper#update(org.eclipse.draw2d.ConnectionAnchor,
				 *      org.eclipse.draw2d.geometry.Point)
				 */
				@Override
				public void update(ConnectionAnchor anchor, Point p) {
					// The anchor is dropped so the feedback end follows the mouse point instead of
					// snapping to a target anchor.
					super.update(null, p);
				}

			};
			feedbackHelper.setConnection(getConnection());
			feedbackHelper.setMovingStartAnchor(request.isMovingStartAnchor());
		}
		return feedbackHelper;
	}

	/**
	 * @see org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy#getHost()
	 */
	@Override
	public final ConnectionEditPart getHost() {
		return (ConnectionEditPart) super.getHost();
	}

	/**
	 * @see org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy#createSelectionHandles()
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected List<AbstractHandle> createSelectionHandles() {
		ConnectionEditPart host = getHost();
		// Fake connection parts supply their own handles, and none of the handles below are added
		// for them.
		if (host instanceof AbstractFakeConnectionEditPart) {
			return ((AbstractFakeConnectionEditPart) host).createSelectionHandles();
		}
		List<AbstractHandle> handles = new ArrayList<AbstractHandle>();
		Connection connection = getConnection();
		// A scalable handle layer gets absolute move and endpoint handles for both ends, whatever
		// the connection figure type is.
		boolean isAbsoluteHandleLayer = getLayer("Handle Layer") instanceof ScalableFigure;
		if (isAbsoluteHandleLayer) {
			((List) handles).add(new AbsoluteConnectionMoveHandle(host));
			((List) handles).add(new AbsoluteConnectionEndpointHandle(getHost(), ConnectionLocator.SOURCE));
			((List) handles).add(new AbsoluteConnectionEndpointHandle(getHost(), ConnectionLocator.TARGET));
		} else if (connection instanceof AbstractPolylineConnectionFigure) {
			((List) handles).add(new PolylineMoveHandle(getHost(), (AbstractPolylineConnectionFigure) connection));
			handles.add(new ConnectionEndpointHandle(getHost(), ConnectionLocator.SOURCE));
			handles.add(new ConnectionEndpointHandle(getHost(), ConnectionLocator.TARGET));
		}
		// Empty when the layer is not scalable and the figure is not a polyline figure, so such a
		// connection shows no handles.
		return handles;
	}
}
