/*
 * Each createTool returns a new tool that does all its work in activate and hands control straight
 * back, so it never handles a mouse event. The palette viewer must already carry the zoom manager
 * under the key read in activate.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;

/**
 * Palette entry of a one-shot tool: Sets the zoom back to 100%, using the zoom manager stored as a palette viewer
 * property, then restores the default tool.
 */
public final class NoZoomToolEntry extends ToolEntry {

	public NoZoomToolEntry() {
		super("No Zoom",
				  "No Zoom",
				  MFImages.NO_ZOOM.getDescriptor(),
				  MFImages.TOOL_LARGE_NO_ZOOM.getDescriptor());
		setUserModificationPermission(PERMISSION_NO_MODIFICATION);
		setId(NoZoomToolEntry.class.getName());
	}

	@Override
	public final Tool createTool() {
		return new NoZoomTool();
	}

	private static final class NoZoomTool extends AbstractTool {

		@Override
		public void activate() {
			super.activate();
			ZoomManager zoomManager = (ZoomManager) getDomain().getPaletteViewer().getProperty("com.cyderex.commons.mf.ui.ZOOM_MANAGER");
			// 1.0 shows the diagram unscaled.
			zoomManager.setZoom(1.0);
			// Loading the default tool replaces this one at once, which is what makes it one-shot.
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
}
