/*
 * Lazily creates one color registry tied to a display and keeps that display for system colors.
 * The display is the calling thread's one, or else the running workbench's. With neither, an
 * invalid-thread-access SWT error is thrown.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

final class ColorRegistryManager {

	private ColorRegistry colorRegistry;
	private Display display;

	ColorRegistry getColorRegistry() {
		if (colorRegistry == null) {
			this.colorRegistry = createColorRegistry();
		}
		return this.colorRegistry;
	}

	private ColorRegistry createColorRegistry() {
		if (Display.getCurrent() != null) {
			display = Display.getCurrent();
			return new ColorRegistry(display);
		}
		if (PlatformUI.isWorkbenchRunning()) {
			display = PlatformUI.getWorkbench().getDisplay();
			return new ColorRegistry(display);
		}
		throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
	}

	public Display getDisplay() {
		if (display == null) {
			// The display is only set as a side effect of creating the registry.
			getColorRegistry();
		}
		return display;
	}
}
