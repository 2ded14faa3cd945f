/*
 * Adds an intermediate catching message event by passing its model type to the shared intermediate
 * catching command.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateCatchingMessage;

public class AddIntermediateCatchingMessageCommand extends AbstractAddIntermediateCatchingCommand {

	public AddIntermediateCatchingMessageCommand(String modelId) {
		super(IIntermediateCatchingMessage.class, modelId);
	}
}
