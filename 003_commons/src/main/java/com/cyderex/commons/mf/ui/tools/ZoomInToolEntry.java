/*
 * Each createTool returns a new tool that does its whole job in activate: it steps the shared zoom
 * manager up and then hands the palette back to its default tool, so it never sees a mouse event.
 * The palette viewer must carry the zoom manager under the key read in activate.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;

/**
 * Palette entry of a one-shot tool: Zooms in one step, using the zoom manager stored as a palette viewer
 * property, then restores the default tool.
 */
public final class ZoomInToolEntry extends ToolEntry {

	public ZoomInToolEntry() {
		super("Zoom In",
				  "Zoom In",
				  MFImages.ZOOM_IN.getDescriptor(),
				  MFImages.TOOL_LARGE_ZOOM_IN.getDescriptor());
		setUserModificationPermission(PERMISSION_NO_MODIFICATION);
		setId(ZoomInToolEntry.class.getName());
	}

	@Override
	public final Tool createTool() {
		return new ZoomInTool();
	}

	private static final class ZoomInTool extends AbstractTool {

		@Override
		public void activate() {
			super.activate();
			ZoomManager zoomManager = (ZoomManager) getDomain().getPaletteViewer().getProperty("com.cyderex.commons.mf.ui.ZOOM_MANAGER");
			// The step size comes from the zoom levels the manager was given.
			zoomManager.zoomIn();
			// The default tool replaces this one at once, which makes it one-shot.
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
