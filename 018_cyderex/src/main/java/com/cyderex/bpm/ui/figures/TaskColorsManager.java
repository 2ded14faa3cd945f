/*
 * Provides one shared colors manager for task figures, created on the first getDefault call, which
 * passes the "gr:color" key and a light default middle color to the superclass.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.commons.mf.ui.figures.FigureCustomColorsManager;

import org.eclipse.swt.graphics.Color;

public final class TaskColorsManager extends FigureCustomColorsManager {
	
	private static final Color DEFAULT_MIDDLE_COLOR = new Color(null, 240, 243,
			239);

	private static TaskColorsManager manager;

	public static final TaskColorsManager getDefault() {
		if (manager == null) {
			manager = new TaskColorsManager();
		}
		return manager;
	}

	private TaskColorsManager() {
		super("gr:color", DEFAULT_MIDDLE_COLOR); //$NON-NLS-1$
	}
}
