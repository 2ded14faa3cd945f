/*
 * Picks the throwing event icon from the model: service execution is checked before manual, so a
 * model matching both gets the service icon, and one matching neither gets the blank image.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.swt.graphics.Image;

public class IntermediateThrowingEventFigure extends AbstractIntermediateThrowingFigure {

	@Override
	protected final Image computeIcon(IMFElement model) {
		if (isServiceExecution(model))
			return BPMImages.get(BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_SERVICE_EVENT);
		
		if (isManualExecution(model))
			return BPMImages.get(BPMImages.Key.FIGURE_INTERMEDIATE_THROWING_MANUAL_EVENT);
		
		return MFImages.get(MFImages.Key.BLANK);
	}

}
