/*
 * Each createTool returns a new tool that does its whole job in activate: it steps the shared zoom
 * manager down and then hands the palette back to its default tool, so it never sees a mouse
 * event. The palette viewer must carry the zoom manager under the key read in activate.
 */
package com.cyderex.commons.mf.ui.tools;

import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.gef.Tool;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;

/**
 * Palette entry of a one-shot tool: Zooms out one step, using the zoom manager stored as a palette viewer
 * property, then restores the default tool.
 */
public final class ZoomOutToolEntry extends ToolEntry {

	public ZoomOutToolEntry() {
		super("Zoom Out",
				  "Zoom Out",
				  MFImages.ZOOM_OUT.getDescriptor(),
				  MFImages.TOOL_LARGE_ZOOM_OUT.getDescriptor());
		setUserModificationPermission(PERMISSION_NO_MODIFICATION);
		setId(ZoomOutToolEntry.class.getName());
	}

	@Override
	public final Tool createTool() {
		return new ZoomOutTool();
	}

	private static final class ZoomOutTool extends AbstractTool {

		@Override
		public void activate() {
			super.activate();
			ZoomManager zoomManager = (ZoomManager) getDomain().getPaletteViewer().getProperty("com.cyderex.commons.mf.ui.ZOOM_MANAGER");
			// The step size comes from the zoom levels the manager was given.
			zoomManager.zoomOut();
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
