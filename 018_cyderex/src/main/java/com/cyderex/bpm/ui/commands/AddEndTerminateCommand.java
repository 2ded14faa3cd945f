/*
 * Adds a terminate end event to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEndTerminate;

public class AddEndTerminateCommand extends AbstractAddLaneChildCommand {

	public AddEndTerminateCommand(String modelId) {
		super(IEndTerminate.class, modelId);
	}
}
