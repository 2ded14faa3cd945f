/*
 * Configures BPM graph editors. It gives the zoom manager a fixed set of zoom steps plus a fit-all
 * entry, turns off horizontal centering when revealing pools or lanes, and takes the selection
 * tool handler from the editor's top toolbar contributor.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.ILane;
import com.cyderex.bpm.model.IPool;
import com.cyderex.commons.mf.ui.editors.DefaultGraphEditorSelectionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.ZoomManager;

public abstract class AbstractBPMSelectionHandler extends DefaultGraphEditorSelectionHandler {
    
    /**
     * Zoom factors offered by the zoom manager, from 30% up to 150%; 1.0 is the unscaled view.
     */
    private static final double[] ZOOM_LEVELS = new double[] { 0.30, 0.50, 0.75, 1.0, 1.5 };

    /**
     * Extra zoom entries shared by all instances; filled once in the static block and handed to
     * every zoom manager configured here.
     */
    private static final List<String> ZOOM_LEVEL_CONTRIBUTIONS = new ArrayList<String>();
    
    static {
        ZOOM_LEVEL_CONTRIBUTIONS.add(ZoomManager.FIT_ALL);
    }
    
    public AbstractBPMSelectionHandler() {
        super(false, true);
    }
    
    public void configureZoomManager(ZoomManager zoomManager, MFGraphEditor graphEditor) {
        zoomManager.setZoomLevels(ZOOM_LEVELS);
        zoomManager.setZoomLevelContributions(ZOOM_LEVEL_CONTRIBUTIONS);
    }

    @Override
    public boolean isEnableHorizontalCenteringReveal(EditPart part) {
        // Revealing a pool or lane never centers it horizontally; any other part, and a null part,
        // fall through to the default behaviour.
        if (part != null) {
            Object model = part.getModel();
            if (model instanceof IPool || model instanceof ILane) {
                return false;
            }
        }
        return super.isEnableHorizontalCenteringReveal(part);
    }
    
    public MFPanningSelectionTool.MFSelectionToolHandler getSelectionToolHandler(MFGraphEditor graphEditor) {
        // The cast requires the editor's top toolbar contributor to be a BPMTopToolBarContributor;
        // any other type throws ClassCastException.
        return ((BPMTopToolBarContributor)graphEditor.getTopToolBarContributor()).getEditingManager();
    }
}
