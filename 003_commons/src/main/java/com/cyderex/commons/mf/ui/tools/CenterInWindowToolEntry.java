/*
 * Palette entry with a fixed label and both icon sizes that users cannot modify; each request for
 * its tool yields a new CenterInWindowTool, and the class name serves as its id.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;

public final class CenterInWindowToolEntry extends ToolEntry {

	public CenterInWindowToolEntry() {
		super("Center in Window",
				  "Center in Window",
				  MFImages.CENTER_IN_WINDOW.getDescriptor(),
				  MFImages.TOOL_LARGE_CENTER_IN_WINDOW.getDescriptor());
		setUserModificationPermission(PERMISSION_NO_MODIFICATION);
		setId(CenterInWindowToolEntry.class.getName());
	}

	@Override
	public final Tool createTool() {
		return new CenterInWindowTool();
	}
}
