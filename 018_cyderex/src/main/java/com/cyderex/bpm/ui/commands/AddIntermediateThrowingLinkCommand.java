/*
 * Adds an intermediate throwing link event by passing its type to the throwing base, which places
 * it like other lane children.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateThrowingLink;

public class AddIntermediateThrowingLinkCommand extends AbstractAddIntermediateThrowingCommand {

	public AddIntermediateThrowingLinkCommand(String modelId) {
		super(IIntermediateThrowingLink.class, modelId);
	}
}
