/*
 * Adds a message end event to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEndMessage;

public class AddEndMessageCommand extends AbstractAddLaneChildCommand {

	public AddEndMessageCommand(String modelId) {
		super(IEndMessage.class, modelId);
	}
}
