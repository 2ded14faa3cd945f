/*
 * Adds a subprocess element through the lane-child add command and adds no attributes of its own.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.ISubprocess;

public class AddSubprocessCommand extends AbstractAddLaneChildCommand {

	public AddSubprocessCommand(String modelId) {
		super(ISubprocess.class, modelId);
	}

}
