/*
 * Zoom action that makes the ZoomManager fit the whole diagram into the visible area; a single id
 * serves as both the action id and the command definition id.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.editparts.ZoomManager;

public class FitInWindowAction extends MFZoomAction {

    public static final String FIT_IN_WINDOW =
            "com.cyderex.commons.mf.fit_in_window";

    public FitInWindowAction(ZoomManager zoomManager) {
        super("Fit in Window", MFImages.FIT_IN_WINDOW.getDescriptor(),
                zoomManager);
        setToolTipText("Fit in Window");
        setId(FIT_IN_WINDOW);
        setActionDefinitionId(FIT_IN_WINDOW);
    }

    @Override
    public void run() {
        // Sets the zoom through FIT_ALL, one of ZoomManager's named text levels, rather than a
        // numeric scale.
        zoomManager.setZoomAsText(ZoomManager.FIT_ALL);
    }
}
