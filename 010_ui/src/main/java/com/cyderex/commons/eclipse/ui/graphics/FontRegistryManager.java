/*
 * Lazily creates one font registry on the calling thread's display, or else on the running
 * workbench's display. With neither available, an invalid-thread-access SWT error is thrown. Later
 * calls reuse the registry.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

final class FontRegistryManager {

	private FontRegistry fontRegistry;
	
	FontRegistry getFontRegistry() {
		if (fontRegistry == null) {
			this.fontRegistry = createFontRegistry();
		}
		return this.fontRegistry;
	}

	private FontRegistry createFontRegistry() {
		if (Display.getCurrent() != null) {
			return new FontRegistry(Display.getCurrent());
		}
		if (PlatformUI.isWorkbenchRunning()) {
			return new FontRegistry(PlatformUI.getWorkbench().getDisplay());
		}
		throw new SWTError(SWT.ERROR_THREAD_INVALID_ACCESS);
	} 
}
