/*
 * Shared colour manager for package figures, built on the first getDefault call and reused
 * afterwards.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.FigureCustomColorsManager;

import org.eclipse.swt.graphics.Color;

public final class PackageColorsManager extends FigureCustomColorsManager {

	private static final Color DEFAULT_MIDDLE_COLOR = new Color(null, 240, 243,
			239);

	private static PackageColorsManager manager;

	public static final PackageColorsManager getDefault() {
		if (manager == null)
			manager = new PackageColorsManager();
		return manager;
	}

	private PackageColorsManager() {
		// Passes the gr:color attribute name and the default middle colour to the base manager.
		super("gr:color", DEFAULT_MIDDLE_COLOR);
	}
}
