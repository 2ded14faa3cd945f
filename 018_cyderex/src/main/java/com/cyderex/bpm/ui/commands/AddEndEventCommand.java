/*
 * Adds a plain end event to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEndEvent;

public class AddEndEventCommand extends AbstractAddLaneChildCommand {

	public AddEndEventCommand(String modelId) {
		super(IEndEvent.class, modelId);
	}
}
