/*
 * Defines a marquee palette entry with its own id, large icon and marquee-behavior property. It
 * creates an MFMarqueeSelectionTool instead of the base selection tool.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.tools.MarqueeSelectionTool;

public final class MFMarqueeToolEntry extends MarqueeToolEntry {

	public MFMarqueeToolEntry() {

		setToolProperty(MarqueeSelectionTool.PROPERTY_MARQUEE_BEHAVIOR, new Integer(3));
		setId(MFMarqueeToolEntry.class.getName());
		setLargeIcon(MFImages.TOOL_LARGE_MARQUEE.getDescriptor());
	}

	public Tool createTool() {
		
		MFMarqueeSelectionTool tool = new MFMarqueeSelectionTool();
		// Properties set in the constructor, including the marquee behavior, are copied onto each
		// new tool.
		tool.setProperties(getToolProperties());
		return tool;
	}
}
