/*
 * Lays out lane contents with minimum coordinates starting at zero. Children may move between
 * lanes, but only between two different lanes of the same pool.
 */
package com.cyderex.bpm.ui.editpolicies;

import com.cyderex.bpm.model.ILane;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;

import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.CreateRequest;

public final class LaneLayoutEditPolicy extends BPMXYLayoutEditPolicy {

	public LaneLayoutEditPolicy(Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs) {
		super(nodeConfigs);
	}

	public int getStartingMinX() {
		return 0;
	}

	public int getStartingMinY() {
		return 0;
	}

	/**
	 * A non-root host with no child parts, but with figures in its content pane, gets the create
	 * location moved to the pane's client-area top-left in absolute coordinates; otherwise the
	 * request is left unchanged.
	 */
	protected void updateRequest(final CreateRequest request) {
		if (!getHost().isRoot()
				&& getHost().getChildren().isEmpty()) {
			IFigure figure = getHost().getContentPane();
			if (figure.getChildren().size() <= 0) {
				return;
			}
			Point location = figure.getClientArea().getLocation();
			figure.translateToAbsolute(location);
			request.setLocation(location);
		}
	}

	protected boolean isEnableMoveAcrossBoudaries() {
		return true;
	}
	
	protected boolean canMoveAcrossBoudaries(EditPart newParent, EditPart oldParent) {
		Object newParentModel = newParent.getModel();
		Object oldParentModel = oldParent.getModel();
		if(newParentModel == oldParentModel)
			return false;
		if(!(newParentModel instanceof ILane))
			return false;
		if(!(oldParentModel instanceof ILane))
			return false;
		if(((ILane) newParentModel).getPool() != ((ILane) oldParentModel).getPool())
			return false;
		return true;
	}

}
