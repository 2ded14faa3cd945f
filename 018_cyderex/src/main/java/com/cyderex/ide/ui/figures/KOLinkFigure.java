/*
 * Colors a result link red when unselected and fills its target arrow with light red.
 */
package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

public class KOLinkFigure extends AbstractResultLinkFigure {

	private static final Color BG_COLOR = new Color(null, 255, 175, 175);

	@Override
	protected Color getPreferredUnselectedColor() {
		return ColorConstants.red;
	}

	@Override
	protected Color getTargetArrowBackground() {
		return BG_COLOR;
	}
	
}
