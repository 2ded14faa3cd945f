/*
 * Draws an IMFElement as a graph connection, with most behaviour taken from an
 * IMFGraphConnectionConfig: the figure, the optional layout and graphical-node policies, the
 * reconnect commands, and the direct-edit and double-click handlers. createEditPolicies installs
 * the policies and, when direct edit applies, builds the direct edit manager. performRequest then
 * routes direct-edit and open requests through that manager and the double-click handler.
 * refreshVisuals updates the figure from the model and rebuilds the routing constraint from an
 * encoded bendpoint attribute. A bookmark-layer listener is told when the part is added to or
 * removed from the viewer. Source and target connections come from getFakeConnections, which a
 * subclass supplies.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.ui.editpolicies.DefaultBendpointEditPolicy;
import com.cyderex.commons.mf.AbstractFakeConnection;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.DefaultConnectionEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.DefaultDirectEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureProviderEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.FigureHelper;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.tools.DefaultDirectEditManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RelativeBendpoint;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.jface.viewers.CellEditor;

/**
 * A default graph editor connection which represents a {@link IMFElement}.
 */
public class DefaultGraphicalConnectionEditPart extends AbstractConnectionEditPart implements
		IDefaultGraphicalBorderEditPart, IReconnectableConnectionEditPart, GraphicalEditPartWithBookmark {

	/**
	 * Supplies the figure, policies, handlers, bendpoint attribute name and reconnect commands.
	 */
	private final IMFGraphConnectionConfig connConfig;
	/**
	 * Set only in createEditPolicies, and only when direct edit is enabled; null means direct edit
	 * is unavailable.
	 */
	private DefaultDirectEditManager directEditManager;
	private final DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer listenerForBookmarkLayer;

	/**
	 * Creates a new default connection.
	 * @param connConfig the connection configuration
	 */
	public DefaultGraphicalConnectionEditPart(IMFGraphConnectionConfig connConfig) {
		// The listener receives this part so it can track the part in the bookmark layer.
		listenerForBookmarkLayer = new DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer(this);
		this.connConfig = connConfig;
	}

	/**
	 * Returns the connection configuration.
	 * @return connection configuration
	 */
	public final IMFGraphConnectionConfig getConnectionConfig() {
		return connConfig;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.GraphicalEditPartWithBookmark#getListenerForBookmarkLayer()
	 */
	@Override
	public final DefaultGraphicalNodeEditPart.ListenerForBookmarkLayer getListenerForBookmarkLayer() {
		return listenerForBookmarkLayer;
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractConnectionEditPart#addNotify()
	 */
	@Override
	public final void addNotify() {
		super.addNotify();
		// The listener is told after super.addNotify, so the part is already registered and its
		// figure exists when the listener reacts; -1 passes no index.
		listenerForBookmarkLayer.childAdded(this, -1);
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractConnectionEditPart#removeNotify()
	 */
	@Override
	public final void removeNotify() {
		// The listener is told before super.removeNotify, while the part and its figure are still
		// attached.
		listenerForBookmarkLayer.removingChild(this, -1);
		super.removeNotify();
	}

	/**
	 * Returns the {@link IMFElement} associated with the edit part.
	 * @return the {@link IMFElement} associated with the edit part.
	 */
	protected final IMFElement getMFModel() {
		return (IMFElement) getModel();
	}

	/**
	 * Returns the public type of the model.
	 * @return the public type of the model.
	 */
	protected final Class<? extends IMFElement> getMFModelPublicType() {
		return ((IMFElement) getModel()).getPublicType();
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractConnectionEditPart#createFigure()
	 */
	@Override
	protected final IFigure createFigure() {
		// Each part gets the figure the config creates; refreshVisuals later casts it to
		// IMFFigure.
		return connConfig.createFigure();
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractConnectionEditPart#createEditPolicies()
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected final void createEditPolicies() {
		installEditPolicy(EditPolicy.CONNECTION_ROLE, createConnectionEditPolicy());
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, createConnectionEndpointEditPolicy());
		// The bendpoint policy is installed only for resizable connections, using the config's
		// bendpoints attribute name.
		if (connConfig.isResizable()) {
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE,
					createBendpointEditPolicy(connConfig.getBendpointsQName()));
		}

		MFLayoutEditPolicy layoutPolicy = connConfig.createLayoutEditPolicy();
		if (layoutPolicy != null) {
			installEditPolicy(EditPolicy.LAYOUT_ROLE, layoutPolicy);
		}

		EditPolicy graphNodePolicy = connConfig.createGraphicalNodeEditPolicy();
		if (graphNodePolicy != null) {
			installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, graphNodePolicy);
		}

		// The layout policy is linked to the graphical-node policy only when both exist and the
		// node policy provides border figures.
		if (layoutPolicy != null && graphNodePolicy instanceof IBorderFigureProviderEditPolicy) {
			layoutPolicy.setBorderFigureProviderEditPolicy((IBorderFigureProviderEditPolicy) graphNodePolicy);
		}

		// Configures direct edit
		IMFDirectEditHandler directEditHandler = connConfig.getDirectEditHandler();
		IMFDoubleClickHandler doubleClickHandler = connConfig.getDoubleClickHandler();
		// Direct edit is enabled only when the handler exists, allows graphical nodes and no
		// double-click handler is configured. Double-click handling therefore rules out direct
		// edit.
		if (directEditHandler != null && directEditHandler.isAvailableForGraphicalNode() && doubleClickHandler == null) {
			installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DefaultDirectEditPolicy(directEditHandler));
			directEditManager = new DefaultDirectEditManager(this,
					(Class<? extends CellEditor>) (Class) TextGraphCellEditor.class, directEditHandler);
		}
	}

	/**
	 * Creates the bendpoint edit policy.
	 * @param bendpointsQName the relative bendpoints qualified name
	 * @return the bendpoint edit policy.
	 */
	protected SelectionHandlesEditPolicy createBendpointEditPolicy(String bendpointsQName) {
		return new DefaultBendpointEditPolicy(bendpointsQName);
	}

	/**
	 * Creates the connection endpoint edit policy.
	 * @return the connection endpoint edit policy.
	 */
	protected ConnectionEndpointEditPolicy createConnectionEndpointEditPolicy() {
		return new DefaultConnectionEndpointEditPolicy();
	}

	/**
	 * Creates the connection edit policy.
	 * @return the connection edit policy.
	 */
	protected ConnectionEditPolicy createConnectionEditPolicy() {
		return new DefaultConnectionEditPolicy();
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#performRequest(org.eclipse.gef.Request)
	 */
	@Override
	public final void performRequest(Request request) {
		// A direct edit needs a manager and an IMFElement model. Setting the system property
		// disableGraphDirectEdit to true suppresses it, and the model's project must be editable.
		if (request.getType() == RequestConstants.REQ_DIRECT_EDIT) {
			Object model = getModel();
			if (isAvailableDirectEditManager() && (model instanceof IMFElement)) {
				if ("true".equals(System.getProperty("disableGraphDirectEdit"))) {
					return;
				}
				boolean isEditableProject = MFMultiEditor.isEditableProject(((IMFElement) model).getRootElement());
				if (isEditableProject) {
					directEditManager.show();
				}
			}
		} else if (request.getType() == RequestConstants.REQ_OPEN) {
			IMFDoubleClickHandler handler = connConfig.getDoubleClickHandler();
			if (handler != null) {
				if (handler.handleDoubleClick(this, new IMFDoubleClickHandler.DefaultGraphConnectionRequest(request))) {
					return;
				}
			}
			// Otherwise it falls back to a direct-edit request through this same method. When the
			// config had a double-click handler at policy creation no manager exists, so the
			// fallback shows nothing.
			performRequest(new DirectEditRequest());
		}
	}

	/**
	 * Returns true if the edit manager is available.
	 * @return true if the edit manager is available.
	 */
	public final boolean isAvailableDirectEditManager() {
		if (directEditManager != null) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the bendpoints.
	 * @param value the extracted value from xml for specified bendpoints xpath.
	 */
	protected void refreshBendpoints(String value) {
		// Each decoded entry gives four ints: a dimension relative to the source (first two) and
		// one relative to the target (last two).
		List<int[]> bendpoints = FigureHelper.getBendpoints(value);
		List<RelativeBendpoint> figureContraint = new ArrayList<RelativeBendpoint>();
		for (int i = 0, n = bendpoints.size(); i < n; i++) {
			int[] dims = bendpoints.get(i);
			RelativeBendpoint relBendpoint = new RelativeBendpoint(getConnectionFigure());
			relBendpoint.setRelativeDimensions(new Dimension(dims[0], dims[1]), new Dimension(dims[2], dims[3]));
			// Weights spread the bendpoints evenly along the connection: with n=2 they are 1/3 and
			// 2/3, and with n=3 they are 1/4, 1/2 and 3/4.
			relBendpoint.setWeight((i + 1) / ((float) n + 1));
			figureContraint.add(relBendpoint);
		}
		(getConnectionFigure()).setRoutingConstraint(figureContraint);
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#refreshVisuals()
	 */
	@Override
	public final void refreshVisuals() {
		// Skipped until the figure has a parent, so updates before the figure is placed in a layer
		// are ignored.
		if (getFigure().getParent() == null) {
			return;
		}
		IMFElement model = (IMFElement) getModel();
		((IMFFigure) getFigure()).update(model, getViewer());
		// Bendpoints are read from the model attribute named by the config and rebuilt on every
		// refresh.
		refreshBendpoints(model.valueOf("@" + connConfig.getBendpointsQName()));
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractEditPart#getViewer()
	 */
	@Override
	public final GraphicalViewer getViewer() {
		return (GraphicalViewer) super.getViewer();
	}

	/**
	 * @see org.eclipse.gef.EditPart#activate()
	 */
	@Override
	public final void activate() {
		// Repeat activation is ignored, so listeners and policies are not activated twice.
		if (isActive()) {
			return;
		}
		super.activate();
	}

	/**
	 * @see org.eclipse.gef.EditPart#deactivate()
	 */
	@Override
	public final void deactivate() {
		// Deactivating an inactive part is likewise a no-op.
		if (!isActive()) {
			return;
		}
		super.deactivate();
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractConnectionEditPart#getReconnectSourceCommand(org.eclipse.gef.requests.ReconnectRequest)
	 */
	@Override
	public final Command getReconnectSourceCommand(ReconnectRequest request) {
		// Reconnect commands come entirely from the config; the request passes through unchanged.
		return connConfig.getReconnectSourceCommand(request);
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractConnectionEditPart#getReconnectTargetCommand(org.eclipse.gef.requests.ReconnectRequest)
	 */
	@Override
	public final Command getReconnectTargetCommand(ReconnectRequest request) {
		return connConfig.getReconnectTargetCommand(request);
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IDefaultGraphicalBorderEditPart#getBorderFigureEditPolicy()
	 */
	@Override
	public final IBorderFigureEditPolicy getBorderFigureEditPolicy() {
		// Returns the first installed policy that is a border figure policy, in iterator order, or
		// null if there is none.
		for (AbstractEditPart.EditPolicyIterator i = getEditPolicyIterator(); i.hasNext();) {
			EditPolicy editPolicy = i.next();
			if (editPolicy instanceof IBorderFigureEditPolicy) {
				return (IBorderFigureEditPolicy) editPolicy;
			}
		}
		return null;
	}

	@Override
	protected final List<?> getModelSourceConnections() {
		List<Object> conns = Lists.newArrayList();

		// The true flag asks for connections leaving this model element; a null result leaves the
		// list empty.
		Collection<AbstractFakeConnection> fakeConnections = getFakeConnections(getMFModel(), getViewer(), true);
		if (fakeConnections != null) {
			conns.addAll(fakeConnections);
		}
		return conns;
	}

	@Override
	protected final List<?> getModelTargetConnections() {
		List<Object> conns = Lists.newArrayList();

		// The false flag asks for connections arriving at this model element.
		Collection<AbstractFakeConnection> fakeConnections = getFakeConnections(getMFModel(), getViewer(), false);
		if (fakeConnections != null) {
			conns.addAll(fakeConnections);
		}
		return conns;
	}

	/**
	 * Returns null here, so the part has no source or target connections unless a subclass
	 * overrides this method.
	 */
	public Collection<AbstractFakeConnection> getFakeConnections(IMFElement model, EditPartViewer viewer,
			boolean ougoingFlag) {
		return null;
	}
}
