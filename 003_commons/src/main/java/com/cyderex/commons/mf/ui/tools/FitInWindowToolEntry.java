/*
 * Palette entry with a fixed label and both icon sizes that users cannot modify; each request for
 * its tool yields a new FitInWindowTool, and the class name serves as its id.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;

public final class FitInWindowToolEntry extends ToolEntry {
	
	public FitInWindowToolEntry() {
		super("Fit in Window",
				  "Fit in Window",
				  MFImages.FIT_IN_WINDOW.getDescriptor(),
				  MFImages.TOOL_LARGE_FIT_IN_WINDOW.getDescriptor());
		setUserModificationPermission(PERMISSION_NO_MODIFICATION);
		setId(FitInWindowToolEntry.class.getName());
	}

	@Override
	public final Tool createTool() {
		return new FitInWindowTool();
	}
}
