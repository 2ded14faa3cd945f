/*
 * Extends the draw2d Border with a width, which the shaped borders here report as their size.
 */
package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.Border;

public interface IMFBorder extends Border {
	public int getWidth();
}
