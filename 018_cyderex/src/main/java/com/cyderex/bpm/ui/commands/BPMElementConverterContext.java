/*
 * Extends the generic element-conversion context so that an element converted into a choice
 * gateway ends up with an accepted execution value.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.MFElementConverterContext;

public class BPMElementConverterContext extends MFElementConverterContext {

	public BPMElementConverterContext(IMFElement oldElem,
			Class<? extends IMFElement> newType,
			IConnectionsRetriever connectionsRetriever) {
		super(oldElem, newType, connectionsRetriever);
	}

	@Override
	public void fixCustomSettings(MFElement newElem, MFElement oldElem) {
		super.fixCustomSettings(newElem, oldElem);

		// A gateway whose execution is neither userExecution nor serviceExecution, for example
		// manualExecution or an absent value, is reset to serviceExecution. Either of the two
		// accepted values is kept.
		if (newElem instanceof IChoiceGateway) {
			String execution = newElem.valueOf("@execution");
			if ((!"userExecution".equals(execution))
					&& (!"serviceExecution".equals(execution))) {
				newElem.setAttribute("execution", "serviceExecution");
			}
		}
	}

}
