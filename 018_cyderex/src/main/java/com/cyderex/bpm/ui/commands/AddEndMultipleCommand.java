/*
 * Adds a multiple end event to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEndMultiple;

public class AddEndMultipleCommand extends AbstractAddLaneChildCommand {

	public AddEndMultipleCommand(String modelId) {
		super(IEndMultiple.class, modelId);
	}
}
