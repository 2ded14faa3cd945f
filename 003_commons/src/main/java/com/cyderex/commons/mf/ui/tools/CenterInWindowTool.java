/*
 * One-shot palette tool: activating it scrolls the graphical viewer so the current selection is
 * centered, then returns straight to the domain's default tool.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;

import org.eclipse.gef.tools.AbstractTool;

public class CenterInWindowTool extends AbstractTool {

    @Override
    public void activate() {
        super.activate();
        // The viewer is read from a property on the palette viewer, so that property must be set
        // before this tool is activated.
        MFScrollingGraphicalViewer scrollingGraphicalViewer = (MFScrollingGraphicalViewer)getDomain().getPaletteViewer().getProperty("com.cyderex.commons.mf.ui.GRAPHICAL_VIEWER");
        scrollingGraphicalViewer.revealCenteringCurrentSelection();
        getDomain().loadDefaultTool();
    }

    @Override
    protected String getCommandName() {
        return getClass().getSimpleName();
    }

    @Override
    protected String getDebugName() {
        return getClass().getSimpleName();
    }

}
