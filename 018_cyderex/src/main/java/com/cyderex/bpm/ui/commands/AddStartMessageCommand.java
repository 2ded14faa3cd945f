/*
 * Adds a message start event through the generic start event base, placed like any lane child.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IStartMessage;

public class AddStartMessageCommand extends AbstractAddGenericStartEventCommand {

	public AddStartMessageCommand(String modelId) {
		super(IStartMessage.class, modelId);
	}
}
