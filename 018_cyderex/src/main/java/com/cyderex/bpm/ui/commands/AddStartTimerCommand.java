/*
 * Adds a timer start event through the generic start event base, placed like any lane child.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IStartTimer;

public class AddStartTimerCommand extends AbstractAddGenericStartEventCommand {

	public AddStartTimerCommand(String modelId) {
		super(IStartTimer.class, modelId);
	}
}
