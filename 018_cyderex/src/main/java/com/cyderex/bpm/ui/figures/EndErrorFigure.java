/*
 * An end event figure whose icon is always the end-error image from BPMImages, whatever the model.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.swt.graphics.Image;

public class EndErrorFigure extends AbstractGenericEndEventFigure {

	@Override
	protected Image computeIcon(IMFElement model) {
		return BPMImages.get(BPMImages.Key.FIGURE_END_ERROR);
	}
}
