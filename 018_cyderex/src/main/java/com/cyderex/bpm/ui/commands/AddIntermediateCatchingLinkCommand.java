/*
 * Adds an intermediate catching link event by passing its model type to the shared intermediate
 * catching command.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateCatchingLink;

public class AddIntermediateCatchingLinkCommand extends AbstractAddIntermediateCatchingCommand {

	public AddIntermediateCatchingLinkCommand(String modelId) {
		super(IIntermediateCatchingLink.class, modelId);
	}
}
