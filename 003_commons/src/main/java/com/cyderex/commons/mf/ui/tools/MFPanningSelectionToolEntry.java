/*
 * A palette entry whose tool is an MFPanningSelectionTool. Each created tool receives the
 * MFSelectionToolHandler stored as a tool property under the interface's class name; without that
 * property, the handler stays null.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.SelectionToolEntry;

public final class MFPanningSelectionToolEntry extends SelectionToolEntry
{
    public MFPanningSelectionToolEntry()
    {
        this.setToolClass(MFPanningSelectionTool.class);
        this.setId(MFPanningSelectionToolEntry.class.getName());
        this.setLargeIcon(MFImages.TOOL_LARGE_SELECTION.getDescriptor());
    }
    
    @Override
    public Tool createTool()
    {
        // This cast holds because the tool class set in the constructor is MFPanningSelectionTool.
        MFPanningSelectionTool tool = (MFPanningSelectionTool) super.createTool();
        tool.setSelectionToolHandler(
                (MFPanningSelectionTool.MFSelectionToolHandler) getToolProperty(MFPanningSelectionTool.MFSelectionToolHandler.class.getName()));
        return tool;
    }
}
