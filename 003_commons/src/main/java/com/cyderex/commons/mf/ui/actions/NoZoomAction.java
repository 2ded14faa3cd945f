package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.editparts.ZoomManager;

/**
 * Toolbar action that resets the diagram zoom. Its id also serves as its command definition id.
 */
public class NoZoomAction extends MFZoomAction {

	/**
	 * Unique id constant of the No Zoom action.
	 */
	public static final String NO_ZOOM = "com.cyderex.commons.mf.no_zoom";

	/**
	 * Constructor.
	 * 
	 * @param zoomManager
	 *            manager to execute the action on.
	 */
	public NoZoomAction(ZoomManager zoomManager) {
		super("No Zoom", MFImages.NO_ZOOM.getDescriptor(), zoomManager);
		setToolTipText("No Zoom"); // $NON-NLS-1$
		setId(NO_ZOOM);
		setActionDefinitionId(NO_ZOOM);
	}

	/**
	 * Set the zoom to no zoom (100%)
	 */
	public void run() {
		// Factor 1 is 100% in the ZoomManager.
		zoomManager.setZoom(1);
	}

}
