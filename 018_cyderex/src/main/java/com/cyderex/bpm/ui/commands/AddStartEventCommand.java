/*
 * Creates a start event and chooses its execution attribute from the name of the parent element.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IStartEvent;
import com.cyderex.commons.mf.IMFElement;

public class AddStartEventCommand extends AbstractAddGenericStartEventCommand {

	public AddStartEventCommand(String modelId) {
		super(IStartEvent.class, modelId);
	}

	@Override
	protected void fillNewElement(IMFElement newElement, IMFElement parent) {
		super.fillNewElement(newElement, parent);

		// Only a parent whose qualified name is EmbeddedProcess gets serviceExecution; every other
		// parent gets userExecution.
		if (!"EmbeddedProcess".equals(parent.getQName().getName())) {
			setAttribute(newElement, "execution", "userExecution");
		} else {
			setAttribute(newElement, "execution", "serviceExecution");
		}
	}

}
