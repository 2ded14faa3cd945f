/*
 * Adds a cancel end event to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IEndCancel;

public class AddEndCancelCommand extends AbstractAddLaneChildCommand {

	public AddEndCancelCommand(String modelId) {
		super(IEndCancel.class, modelId);
	}
}
