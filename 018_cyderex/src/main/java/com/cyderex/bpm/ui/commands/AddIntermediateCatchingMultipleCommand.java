/*
 * Adds an intermediate catching multiple event by passing its model type to the shared
 * intermediate catching command.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateCatchingMultiple;

public class AddIntermediateCatchingMultipleCommand extends AbstractAddIntermediateCatchingCommand {

	public AddIntermediateCatchingMultipleCommand(String modelId) {
		super(IIntermediateCatchingMultiple.class, modelId);
	}
}
