/*
 * Supplies delete commands for connections and a mouse-over highlight drawn on the feedback layer.
 * addNewBorderFigure asks the connection figure for a border figure sized to the current zoom and
 * keeps it in borderFigure. removeOldBorderFigure takes that same figure off the layer and clears
 * the field, so the two calls are meant to come in pairs. No highlight is made when the
 * MODELING_ENABLE_HIGHLIGHT preference is off, or when the host is not a
 * DefaultGraphicalConnectionEditPart with an AbstractPolylineConnectionFigure.
 */
package com.cyderex.commons.mf.ui.editpolicies;

import com.cyderex.commons.internal.mf.ui.editpolicies.DeleteCommandHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.DefaultGraphicalConnectionEditPart;
import com.cyderex.commons.mf.ui.figures.AbstractPolylineConnectionFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

public class DefaultConnectionEditPolicy extends ConnectionEditPolicy
		implements IBorderFigureEditPolicy {

	/**
	 * The highlight figure now on the feedback layer, or null when none is shown.
	 */
	protected IFigure borderFigure;
	
	public boolean enableHighlightOnMouseOver() {
		return true;
	}

	protected final Command getDeleteCommand(GroupRequest deleteRequest) {
		return DeleteCommandHelper.getDeleteCommand(deleteRequest, getHost());
	}

	protected IFigure getLayer(Object key) {
		return LayerManager.Helper.find(getHost()).getLayer(key);
	}

	protected IFigure getFeedbackLayer() {
		return getLayer(LayerConstants.FEEDBACK_LAYER);
	}
	
	/**
	 * Requires the host's root to be a ScalableFreeformRootEditPart, because the zoom is read from
	 * its zoom manager.
	 */
	private static IFigure createBorderFigure(
			final AbstractGraphicalEditPart grEditPart) {

		ScalableFreeformRootEditPart rootEditPart = (ScalableFreeformRootEditPart) grEditPart
				.getRoot();
		boolean enableBorders = MFUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("MODELING_ENABLE_HIGHLIGHT");
		if (grEditPart instanceof DefaultGraphicalConnectionEditPart
				&& enableBorders) {
			ZoomManager zoomManager = rootEditPart.getZoomManager();
			IFigure figure = grEditPart.getFigure();
			if (!(figure instanceof AbstractPolylineConnectionFigure)) {
				return null;
			} else {
				AbstractPolylineConnectionFigure conn = (AbstractPolylineConnectionFigure) figure;
				double zoom = zoomManager.getZoom();
				
				// The zoom is passed so the connection figure can size its border figure for the
				// current scale.
				return conn.getBorderFigure(zoom);
			}

		}
		return null;
	}

	/**
	 * Must be followed by removeOldBorderFigure before the next call, since the field keeps only
	 * the newest figure.
	 */
	public void addNewBorderFigure() {
		IFigure layer = getFeedbackLayer();
		AbstractGraphicalEditPart grEditPart = (AbstractGraphicalEditPart) getHost();
		borderFigure = createBorderFigure(grEditPart);
		if ( borderFigure != null ) {
			layer.add(borderFigure);
		}
	}

	/**
	 * Does nothing when no figure is shown, so extra calls have no effect.
	 */
	public void removeOldBorderFigure() {
		if ( borderFigure == null ) {
			return;
		}
		IFigure layer = getFeedbackLayer();
		layer.remove(borderFigure);
		borderFigure = null;
	}

}
