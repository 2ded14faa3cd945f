package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Display lookup.
 */
public final class Displays {

	private Displays() {
	}

	/**
	 * Returns the display of the calling UI thread, else the workbench display, else the default
	 * display (created on first use).
	 */
	public static Display getDisplay() {
		Display display = Display.getCurrent();
		if (display == null) {
			display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
		}
		return display;
	}
}
