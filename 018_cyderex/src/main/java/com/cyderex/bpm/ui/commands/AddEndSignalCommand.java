/*
 * Adds a signal end event to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEndSignal;

public class AddEndSignalCommand extends AbstractAddLaneChildCommand {

	public AddEndSignalCommand(String modelId) {
		super(IEndSignal.class, modelId);
	}
}
