/*
 * GEF connection edit part for AbstractFakeConnection models whose figure comes from subclasses.
 * Its own policies give no delete command and its reconnect methods give no commands. Painting is
 * left to the figure: refreshVisuals hands the model and viewer to
 * AbstractFakeConnectionFigure.update once the figure sits in a parent.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.AbstractFakeConnection;
import com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy;
import com.cyderex.commons.mf.ui.figures.AbstractFakeConnectionFigure;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.ReconnectRequest;

public abstract class AbstractFakeConnectionEditPart extends AbstractConnectionEditPart
		implements
			IDefaultGraphicalBorderEditPart,
			IReconnectableConnectionEditPart {
	/**
	 * Called by createFigure; refreshVisuals later casts getFigure() back to
	 * AbstractFakeConnectionFigure, so the returned type is required.
	 */
	protected abstract AbstractFakeConnectionFigure createConnectionFigure();

	@Override
	protected final void createEditPolicies() {
		// The anonymous policy answers every delete request with a null command, so this policy
		// contributes nothing to a delete.
		installEditPolicy(EditPolicy.CONNECTION_ROLE,
				new ConnectionEditPolicy() {
					@Override
					protected final Command getDeleteCommand(
							GroupRequest request) {
						return null;
					}
				}
		);
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE,
				new DefaultConnectionEndpointEditPolicy());
	}
	
	@Override
	protected final IFigure createFigure() {
		return createConnectionFigure();
	}

	@Override
	public final void activate() {
		// Repeated activate calls return early instead of running super.activate again; deactivate
		// mirrors this.
		if (isActive()) {
			return;
		}
		super.activate();
	}

	@Override
	public final void deactivate() {
		if (!isActive()) {
			return;
		}
		super.deactivate();
	}

	@Override
	public final IBorderFigureEditPolicy getBorderFigureEditPolicy() {
		// Returns the first installed policy that implements IBorderFigureEditPolicy, in iteration
		// order, or null if none is installed.
		EditPolicyIterator i = getEditPolicyIterator();
		while (i.hasNext()) {
			EditPolicy editPolicy = i.next();
			if (editPolicy instanceof IBorderFigureEditPolicy) {
				return (IBorderFigureEditPolicy) editPolicy;
			}
		}
		return null;
	}

	@Override
	public Command getReconnectSourceCommand(ReconnectRequest request) {
		return null;
	}

	@Override
	public Command getReconnectTargetCommand(ReconnectRequest request) {
		return null;
	}

	/**
	 * A fresh empty list on each call, so callers get no selection handles.
	 */
	public List<AbstractHandle> createSelectionHandles() {
		return Lists.newArrayList();
	}

	@Override
	public final void refreshVisuals() {
		// Skips the update while the figure has no parent, for example before it has been added to
		// a layer.
		if (getFigure().getParent() == null) {
			return;
		}
		// Both casts assume the model is an AbstractFakeConnection and the figure came from
		// createConnectionFigure.
		AbstractFakeConnection model = (AbstractFakeConnection) getModel();
		AbstractFakeConnectionFigure connFigure = (AbstractFakeConnectionFigure) getFigure();
		connFigure.update(model, getViewer());
	}

	@Override
	public final GraphicalViewer getViewer() {
		return (GraphicalViewer) super.getViewer();
	}
}
