/*
 * Adds a signal start event through the generic start event base, placed like any lane child.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IStartSignal;

public class AddStartSignalCommand extends AbstractAddGenericStartEventCommand {

	public AddStartSignalCommand(String modelId) {
		super(IStartSignal.class, modelId);
	}
}
