/*
 * Creates a start-conditional element through the generic start-event add command, then sets its
 * pollingFrequency attribute to "10".
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IStartConditional;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

public class AddStartConditionalCommand extends
		AbstractAddGenericStartEventCommand {

	public AddStartConditionalCommand(String modelId) {
		super(IStartConditional.class, modelId);
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
		// Inherited filling runs first, so the polling value is written after it.
		super.fillNewElement(newElement, parent);
		((MFElement) newElement).setAttribute("pollingFrequency", "10");
	}

}
