/*
 * Bendpoint edit policy for connections whose model is an IMFElement. When the handle layer
 * scales, it builds its own create and move handles by matching routing-constraint bendpoints
 * against the drawn points. It turns bendpoint requests into create, move and delete commands for
 * the configured attribute, and returns null for each of them when the element's project is not
 * editable. Create and move store a position as offsets from both anchor reference points.
 */
package com.cyderex.commons.internal.mf.ui.editpolicies;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.CreateBendpointCommand;
import com.cyderex.commons.mf.ui.commands.DeleteBendpointCommand;
import com.cyderex.commons.mf.ui.commands.MoveBendpointCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.gef.requests.BendpointRequest;

public final class DefaultBendpointEditPolicy extends BendpointEditPolicy {

	/**
	 * Attribute name handed to every bendpoint command.
	 */
	private final String bendpointsQName;

	public DefaultBendpointEditPolicy(String bendpointsQName) {
		this.bendpointsQName = bendpointsQName;
	}

	public final String getBendpointsQName() {
		return bendpointsQName;
	}

	@Override
	public final ConnectionEditPart getHost() {
		return (ConnectionEditPart) super.getHost();
	}

	@Override
	protected List<ConnectionHandle> createSelectionHandles() {
		// A scalable handle layer selects the absolute handles, which size themselves for the
		// zoom. Any other layer gets GEF's standard handles.
		boolean isAbsoluteHandleLayer = (getLayer(LayerConstants.HANDLE_LAYER) instanceof ScalableFigure);
		if (isAbsoluteHandleLayer) {
			return createAbsoluteSelectionHandles();
		}
		return super.createSelectionHandles();
	}

	private List<ConnectionHandle> createAbsoluteSelectionHandles() {
		Connection connection = getConnection();
		PointList points = connection.getPoints();
		@SuppressWarnings("unchecked")
		List<Bendpoint> bendPoints = (List<Bendpoint>) connection
				.getRoutingConstraint();
		Point currBendPoint = null;
		if (bendPoints == null) {
			bendPoints = Collections.emptyList();
		} else if (!bendPoints.isEmpty()) {
			currBendPoint = bendPoints.get(0).getLocation();
		}

		List<ConnectionHandle> list = Lists.newArrayList();
		// Walks each drawn segment and adds a midpoint create handle carrying the current
		// bendpoint index. When the segment ends on the next expected bendpoint, a move handle
		// goes there and the index advances. For points S, B, T with one bendpoint at B, this
		// gives create 0, move 0, create 1.
		for (int i = 0, bendPointIndex = 0; i < points.size() - 1; i++) {
			list.add(new AbsoluteBendpointCreationHandle(getHost(),
					bendPointIndex, i));
			// The index test comes before equals, so currBendPoint, which is null when there are
			// no bendpoints, is read only while bendpoints remain. Matching is exact and in order.
			if (i < points.size() - 1 && bendPointIndex < bendPoints.size()
					&& currBendPoint.equals(points.getPoint(i + 1))) {
				list.add(new AbsoluteBendpointMoveHandle(getHost(),
						bendPointIndex, i + 1));
				bendPointIndex++;
				if (bendPointIndex < bendPoints.size())
					currBendPoint = bendPoints.get(bendPointIndex)
							.getLocation();
			}
		}

		return list;
	}

	/**
	 * Ignores index errors raised by the superclass feedback.
	 */
	@Override
	protected void showMoveBendpointFeedback(BendpointRequest request) {
		try {
			super.showMoveBendpointFeedback(request);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Override
	protected Command getCreateBendpointCommand(BendpointRequest request) {
		IMFElement elem = (IMFElement) getHost().getModel();
		if (!MFMultiEditor.isEditableProject(elem)) {
			return null;
		}
		CreateBendpointCommand cmd = new CreateBendpointCommand(elem.getModelId(),getHost().getViewer());
		cmd.setIndex(request.getIndex());
		
		Point p = request.getLocation();
		Connection conn = getConnection();
		// The location and both anchor points are converted to the connection's coordinates before
		// subtracting. For p (100, 50) with anchors at (40, 50) and (200, 10), the stored offsets
		// are (60, 0) and (-100, 40).
		conn.translateToRelative(p);
		Point ref1 = conn.getSourceAnchor().getReferencePoint();
		Point ref2 = conn.getTargetAnchor().getReferencePoint();
		conn.translateToRelative(ref1);
		conn.translateToRelative(ref2);
		cmd.setRelativeDimensions(p.getDifference(ref1), p.getDifference(ref2));
		// The changed element is the request source's model, while the model id comes from the
		// host.
		cmd.setElement((IMFElement) request.getSource().getModel());
		cmd.setAttributeQName(getBendpointsQName());
		return cmd;
	}

	@Override
	protected Command getDeleteBendpointCommand(BendpointRequest request) {
		IMFElement elem = (IMFElement) getHost().getModel();
		if (!MFMultiEditor.isEditableProject(elem)) {
			return null;
		}
		DeleteBendpointCommand cmd = new DeleteBendpointCommand(elem.getModelId(), getHost().getViewer());
		// Deleting needs only the bendpoint index, so no position is computed.
		cmd.setIndex(request.getIndex());
		cmd.setElement((IMFElement) request.getSource().getModel());
		cmd.setAttributeQName(getBendpointsQName());
		return cmd;
	}

	@Override
	protected Command getMoveBendpointCommand(BendpointRequest request) {
		IMFElement elem = (IMFElement) getHost().getModel();
		if (!MFMultiEditor.isEditableProject(elem)) {
			return null;
		}
		MoveBendpointCommand cmd = new MoveBendpointCommand(elem.getModelId(), getHost().getViewer());
		cmd.setIndex(request.getIndex());
		
		Point p = request.getLocation();
		Connection conn = getConnection();
		conn.translateToRelative(p);
		Point ref1 = conn.getSourceAnchor().getReferencePoint();
		Point ref2 = conn.getTargetAnchor().getReferencePoint();
		conn.translateToRelative(ref1);
		conn.translateToRelative(ref2);
		// Same anchor offsets as for creation, recomputed from the dragged location.
		cmd.setRelativeDimensions(p.getDifference(ref1), p.getDifference(ref2));
		cmd.setElement((IMFElement) request.getSource().getModel());
		cmd.setAttributeQName(getBendpointsQName());
		return cmd;
	}

}
