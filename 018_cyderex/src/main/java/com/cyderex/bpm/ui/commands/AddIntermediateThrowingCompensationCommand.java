/*
 * Adds an intermediate throwing compensation event by passing its type to the throwing base, which
 * places it like other lane children.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateThrowingCompensation;

public class AddIntermediateThrowingCompensationCommand extends AbstractAddIntermediateThrowingCommand {

	public AddIntermediateThrowingCompensationCommand(String modelId) {
		super(IIntermediateThrowingCompensation.class, modelId);
	}
}
