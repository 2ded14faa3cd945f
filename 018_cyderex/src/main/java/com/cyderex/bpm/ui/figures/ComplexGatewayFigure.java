/*
 * Draws a gateway figure whose icon is always the complex-gateway image, whatever model is passed.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.swt.graphics.Image;

public class ComplexGatewayFigure extends AbstractGatewayFigure {

	@Override
	protected Image computeIcon(IMFElement model) {
		return BPMImages.get(BPMImages.Key.FIGURE_COMPLEX_GATEWAY);
	}
}
