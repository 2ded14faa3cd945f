/*
 * Handles measurement-command creation and the four connection request types on a flow-connector
 * host, rather than ordinary child layout. A create request is bound to the host through
 * updateRequest, which may adjust its drop point and set a location from the container's XY
 * layout. Connection requests target the host and draw border feedback on it. Creating a
 * connection is a start/complete pair on one ConnectionCommand kept in the request, while
 * reconnection is delegated to the connection part.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMNodesContainer;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.ui.commands.AbstractAddMeasurementCommand;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalNodeEditPart;
import com.cyderex.commons.mf.ui.editors.IDefaultGraphicalBorderEditPart;
import com.cyderex.commons.mf.ui.editors.IReconnectableConnectionEditPart;
import com.cyderex.commons.mf.ui.editpolicies.DefaultXYLayoutEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureProviderEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Collections;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.ReconnectRequest;

public class FlowConnectorLayoutEditPolicy extends LayoutEditPolicy implements MFLayoutEditPolicy {

	/**
	 * Written and read only through the accessors below; no other method here uses it.
	 */
	private IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy;

	/**
	 * The flow connector chooses no other target part.
	 */
	public CustomTargetPartProvider getCustomTargetPartProvider() {
		return null;
	}

	/**
	 * Refuses creation with null when there is no location or the new object is not a measurement
	 * command; the new object must be an AbstractMFCommand, or the cast throws.
	 */
	protected Command getCreateCommand(CreateRequest request) {
		if(request.getLocation() == null)
			return null;
		AbstractMFCommand cmd = (AbstractMFCommand) request.getNewObject();
		if (!(cmd instanceof AbstractAddMeasurementCommand)
		)
			return null;
		updateRequest(request, getHost());
		return cmd;
	}

	/**
	 * Every failed check returns early and leaves the request as it is, but a selection already
	 * set on the command stays set. The host model must be an IMFElement for the first cast.
	 */
	public static final void updateRequest(final CreateRequest request,
			final EditPart host) {
		IMFElement model = (IMFElement) host.getModel();
		if (!(model instanceof IBPMElement)) {
			return;
		}
		final EditPartViewer editPartViewer = host.getViewer();
		final AbstractAddMeasurementCommand cmd = (AbstractAddMeasurementCommand) request
				.getNewObject();
		// The command derives its container from this selection, so it must be set before
		// canExecute and getContainer are called.
		cmd.setSelection(Collections.singletonList(host));
		if (!cmd.canExecute()) {
			return;
		}
		IBPMNodesContainer container = cmd.getContainer();
		if (container == null) {
			return;
		}

		GraphicalEditPart newEditPart = (GraphicalEditPart) editPartViewer
				.getEditPartRegistry().get(container);
		if (newEditPart == null) {
			return;
		}

		// A non-root container with no child parts moves the drop point to the top-left of the
		// host content pane's client area, in absolute coordinates, provided that pane has
		// figures. The cast assumes the container part is a DefaultGraphicalNodeEditPart.
		if (!((DefaultGraphicalNodeEditPart) newEditPart).isRoot()
				&& newEditPart.getChildren().isEmpty()) {
			IFigure figure = ((GraphicalEditPart) host).getContentPane();
			if (figure != null && figure.getChildren().size() > 0) {
				Point location = figure.getClientArea().getLocation();
				figure.translateToAbsolute(location);
				request.setLocation(location);
			}
		}

		// Runs after the location change, so the constraint is computed from the adjusted point.
		// Only flow-connector hosts whose container uses the default XY layout get that
		// constraint's top-left set on the command.
		EditPolicy newEditPolicy = newEditPart
				.getEditPolicy("LayoutEditPolicy");
		if ((newEditPolicy instanceof DefaultXYLayoutEditPolicy)
				&& (model instanceof IFlowConnector)) {

			Rectangle rc = (Rectangle) ((DefaultXYLayoutEditPolicy) newEditPolicy)
					.getConstraintFor(request);
			Point location = rc.getLocation();
			cmd.setLocation(location);
		}
	}

	@Override
	protected final EditPolicy createChildEditPolicy(EditPart child) {
		// No child gets a policy from this layout, and child moves produce no command.
		return null;
	}

	@Override
	protected Command getMoveChildrenCommand(Request request) {
		return null;
	}
	
	@Override
	public EditPart getTargetEditPart(Request request) {
		// Connection start, end and reconnect requests always resolve to this host instead of
		// going through the default target lookup.
		if (REQ_CONNECTION_START.equals(request.getType())
				|| REQ_CONNECTION_END.equals(request.getType())
				|| REQ_RECONNECT_SOURCE.equals(request.getType())
				|| REQ_RECONNECT_TARGET.equals(request.getType()))
			return getHost();
		return super.getTargetEditPart(request);
	}

	protected void showLayoutTargetFeedback(Request request) {
		try {
			// Create requests always pass this check, while other requests show feedback only when
			// they target this host. A create request also needs a measurement command as its new
			// object.
			if (!REQ_CREATE.equals(request.getType()) && getTargetEditPart(request) != getHost())
				return;
			if(request instanceof CreateRequest) {
				if(!(((CreateRequest)request).getNewObject() instanceof AbstractAddMeasurementCommand)) {
					return;
				}
			}
			EditPart tgEditPart = getHost();
			if(tgEditPart instanceof IDefaultGraphicalBorderEditPart) {
				IBorderFigureEditPolicy editPolicy = ((IDefaultGraphicalBorderEditPart) tgEditPart).getBorderFigureEditPolicy();
				if(editPolicy != null) {
					// The old border figure is removed before the new one is added, so repeated
					// feedback calls do not stack figures. Errors from the border policy are
					// dropped here, and others are logged by the outer handler.
					try {
						editPolicy.removeOldBorderFigure();
						editPolicy.addNewBorderFigure();
					} catch (Throwable e) { }
				}
			}		
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	protected void eraseLayoutTargetFeedback(Request request) {
		try {
			EditPart tgEditPart = getHost();
			if(tgEditPart instanceof  IDefaultGraphicalBorderEditPart) {
				IBorderFigureEditPolicy editPolicy = ((IDefaultGraphicalBorderEditPart) tgEditPart).getBorderFigureEditPolicy();
				if(editPolicy != null) {
					try {
						editPolicy.removeOldBorderFigure();
					} catch (Throwable e) { }
				}
			}			
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	public void showTargetFeedback(Request request) {
		super.showTargetFeedback(request);
		// Connection request types also get the host's border feedback after the superclass
		// feedback.
		if (REQ_CONNECTION_START.equals(request.getType())
				|| REQ_CONNECTION_END.equals(request.getType())
				|| REQ_RECONNECT_SOURCE.equals(request.getType())
				|| REQ_RECONNECT_TARGET.equals(request.getType()))
			showLayoutTargetFeedback(request);
	}
	
	public void eraseTargetFeedback(Request request) {
		super.eraseTargetFeedback(request);
		if (REQ_CONNECTION_START.equals(request.getType())
				|| REQ_CONNECTION_END.equals(request.getType())
				|| REQ_RECONNECT_SOURCE.equals(request.getType())
				|| REQ_RECONNECT_TARGET.equals(request.getType()))
			eraseLayoutTargetFeedback(request);
	}
	
	public final IBorderFigureProviderEditPolicy getBorderFigureProviderEditPolicy() {
		return borderFigureProviderEditPolicy;
	}

	public final void setBorderFigureProviderEditPolicy(IBorderFigureProviderEditPolicy borderFigureProviderEditPolicy) {
		this.borderFigureProviderEditPolicy = borderFigureProviderEditPolicy;
	}

	/**
	 * Each connection request must be of the class matching its type, or the cast throws; other
	 * types go to the superclass.
	 */
	public Command getCommand(Request request) {
		if (REQ_CONNECTION_START.equals(request.getType()))
			return getConnectionCreateCommand((CreateConnectionRequest) request);
		if (REQ_CONNECTION_END.equals(request.getType()))
			return getConnectionCompleteCommand((CreateConnectionRequest) request);
		if (REQ_RECONNECT_TARGET.equals(request.getType()))
			return getReconnectTargetCommand((ReconnectRequest)request);
		if (REQ_RECONNECT_SOURCE.equals(request.getType()))
			return getReconnectSourceCommand((ReconnectRequest)request);
		return super.getCommand(request);
	}

	/**
	 * The new object must be a ConnectionCommand. With the host set as source, it is stored as the
	 * start command only if it can start, so getConnectionCompleteCommand can later fetch it from
	 * the request.
	 */
	protected final Command getConnectionCreateCommand(CreateConnectionRequest request) {
		ConnectionCommand cmd = (ConnectionCommand)request.getNewObject();
		cmd.setSource((GraphicalEditPart) getHost());
		if (cmd.canStart()) {
			request.setStartCommand(cmd);
			return cmd;
		}
		return null;
	}	
	
	protected final Command getConnectionCompleteCommand(CreateConnectionRequest request) {
		// Each target candidate overwrites the target on the same stored command; returning null
		// rejects this end point.
		ConnectionCommand cmd = (ConnectionCommand) request.getStartCommand();
		cmd.setTarget((GraphicalEditPart) getHost());
		if (cmd.canComplete())
			return cmd;
		return null;	}

	protected final Command getReconnectSourceCommand(ReconnectRequest request) {
		ConnectionEditPart connEditPart = request.getConnectionEditPart();
		// Only parts implementing IReconnectableConnectionEditPart build reconnect commands; for
		// any other part, null disables the drag.
		if (connEditPart instanceof IReconnectableConnectionEditPart)
			return ((IReconnectableConnectionEditPart) connEditPart).getReconnectSourceCommand(request);
		return null;
	}

	protected final Command getReconnectTargetCommand(ReconnectRequest request) {
		ConnectionEditPart connEditPart = request.getConnectionEditPart();
		if (connEditPart instanceof IReconnectableConnectionEditPart)
			return ((IReconnectableConnectionEditPart) connEditPart).getReconnectTargetCommand(request);
		return null;
	}

}
