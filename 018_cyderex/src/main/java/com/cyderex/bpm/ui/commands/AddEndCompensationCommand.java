/*
 * Adds a compensation end event to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEndCompensation;

public class AddEndCompensationCommand extends AbstractAddLaneChildCommand {

	public AddEndCompensationCommand(String modelId) {
		super(IEndCompensation.class, modelId);
	}
}
