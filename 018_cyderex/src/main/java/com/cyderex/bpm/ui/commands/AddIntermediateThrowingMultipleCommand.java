/*
 * Adds an intermediate throwing multiple event by passing its type to the throwing base, which
 * places it like other lane children.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateThrowingMultiple;

public class AddIntermediateThrowingMultipleCommand extends AbstractAddIntermediateThrowingCommand {

	public AddIntermediateThrowingMultipleCommand(String modelId) {
		super(IIntermediateThrowingMultiple.class, modelId);
	}
}
