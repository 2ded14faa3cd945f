/*
 * Defines palette entries for the horizontal and vertical insert-space tools. Each enum constant
 * supplies the label, short description and small and large icons. createTool builds an
 * InsertSpaceTool whose axis follows that constant.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

public final class InsertSpaceToolEntry extends ToolEntry {

    public enum Type {
    	
        HORIZONTAL("Insert Horizontal Space", "Insert Horizontal Space", MFImages.INSERT_HORIZONTAL_SPACE.getDescriptor(), MFImages.TOOL_LARGE_INSERT_HORIZONTAL_SPACE.getDescriptor()), 
        VERTICAL("Insert Vertical Space", "Insert Vertical Space", MFImages.INSERT_VERTICAL_SPACE.getDescriptor(), MFImages.TOOL_LARGE_INSERT_VERTICAL_SPACE.getDescriptor());

        public final String label;
        public final String shortDesc;
        
        private final ImageDescriptor smallImageDescr, largeImageDescr;

        Type(String label, String shortDesc, ImageDescriptor smallImageDescr, ImageDescriptor largeImageDescr) {

            this.label = label;
            this.shortDesc = shortDesc;
            this.smallImageDescr = smallImageDescr;
            this.largeImageDescr = largeImageDescr;
        }
    }
    
    private final Type type;

    public InsertSpaceToolEntry(Type type) {

    	super(type.label, type.shortDesc, type.smallImageDescr, type.largeImageDescr);
        // Both types get the same id, the class name, so the id does not tell horizontal from
        // vertical.
        setId(InsertSpaceToolEntry.class.getName());
        this.type = type;
        // The user cannot modify this palette entry.
        setUserModificationPermission(PERMISSION_NO_MODIFICATION);
    }

    public final Tool createTool() {
        
    	Tool tool = new InsertSpaceTool(type == Type.HORIZONTAL);
        // Copies the entry's tool properties onto each newly created tool.
        tool.setProperties(getToolProperties());
        return tool;
    }
}
