/*
 * Result link drawn dark green when unselected, with a light-green target arrow fill; everything
 * else comes from AbstractResultLinkFigure.
 */
package com.cyderex.ide.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

public class OKLinkFigure extends AbstractResultLinkFigure {

	@Override
	protected Color getPreferredUnselectedColor() {
		return ColorConstants.darkGreen;
	}

	@Override
	protected Color getTargetArrowBackground() {
		return ColorConstants.lightGreen;
	}

}
