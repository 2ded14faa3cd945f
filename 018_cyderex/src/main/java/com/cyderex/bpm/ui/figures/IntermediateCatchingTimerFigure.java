/*
 * Shows an intermediate catching timer event by supplying a fixed timer icon; the model is
 * ignored.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.swt.graphics.Image;

/**
 * Figure for BPM intermediate catching timer events.
 */
public class IntermediateCatchingTimerFigure extends AbstractIntermediateCatchingFigure {

	@Override
	protected Image computeIcon(IMFElement model) {
		return BPMImages.get(BPMImages.Key.FIGURE_INTERMEDIATE_CATCHING_TIMER);
	}

}
