/*
 * Adds an error end event to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEndError;

public class AddEndErrorCommand extends AbstractAddLaneChildCommand {

	public AddEndErrorCommand(String modelId) {
		super(IEndError.class, modelId);
	}
}
