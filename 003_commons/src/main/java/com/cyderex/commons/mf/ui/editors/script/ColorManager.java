/*
 * Caches SWT colours by RGB so each distinct value makes one native colour; dispose frees them all
 * and empties the table, after which getColor would make fresh ones.
 */
package com.cyderex.commons.mf.ui.editors.script;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colours of one script or template editor, made once per RGB and freed together by
 * {@link #dispose()} when the editor closes.
 */
public class ColorManager {

	private final Map<RGB, Color> colorTable = new HashMap<RGB, Color>();

	public Color getColor(RGB rgb) {
		Color color = colorTable.get(rgb);
		if (color == null) {
			// Display.getCurrent is set only on the UI thread, so call this from there.
			color = new Color(Display.getCurrent(), rgb);
			colorTable.put(rgb, color);
		}
		return color;
	}

	public void dispose() {
		for (Color color : colorTable.values()) {
			color.dispose();
		}
		colorTable.clear();
	}
}
