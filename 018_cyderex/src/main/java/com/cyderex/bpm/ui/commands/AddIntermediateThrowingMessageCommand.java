/*
 * Adds an intermediate throwing message event by passing its type to the throwing base, which
 * places it like other lane children.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateThrowingMessage;

public class AddIntermediateThrowingMessageCommand extends AbstractAddIntermediateThrowingCommand {

	public AddIntermediateThrowingMessageCommand(String modelId) {
		super(IIntermediateThrowingMessage.class, modelId);
	}
}
