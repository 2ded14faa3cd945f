/*
 * One-shot palette tool: activating it zooms the viewer to fit the whole diagram, then returns
 * straight to the default tool.
 */
package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.tools.AbstractTool;

public class FitInWindowTool extends AbstractTool {

  @Override
	public void activate() {
		super.activate();
		// The zoom manager must already be stored under this palette viewer property.
		ZoomManager zoomManager = (ZoomManager)getDomain().getPaletteViewer().getProperty("com.cyderex.commons.mf.ui.ZOOM_MANAGER");
		zoomManager.setZoomAsText(ZoomManager.FIT_ALL);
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
