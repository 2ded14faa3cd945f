/*
 * Chooses a start event's icon from its execution kind. Service, user and manual are checked in
 * that order, so the first match wins, and a blank image is used when none applies.
 */
package com.cyderex.bpm.ui.figures;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;

import org.eclipse.swt.graphics.Image;

public class StartEventFigure extends AbstractGenericStartEventFigure {
	@Override
	protected final Image computeIcon(IMFElement model) {
		if (isServiceExecution(model)) {
			return BPMImages.get(BPMImages.Key.FIGURE_START_SERVICE_EVENT);
		} else if (isUserExecution(model)) {
			return BPMImages.get(BPMImages.Key.FIGURE_START_USER_EVENT);
		} else if (isManualExecution(model)) {
			return BPMImages.get(BPMImages.Key.FIGURE_START_MANUAL_EVENT);
		} else {
			return MFImages.get(MFImages.Key.BLANK);
		}
	}
}
