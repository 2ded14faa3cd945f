/*
 * Packs an RGB into one int, red lowest and blue highest.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import org.eclipse.swt.graphics.RGB;

public class Colors {

	private Colors() {
		
	}
	
	public static int toInt(RGB color) {
		return color.blue << 16 | color.green << 8 | color.red;
	}
}
