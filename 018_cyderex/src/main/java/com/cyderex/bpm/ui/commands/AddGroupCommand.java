/*
 * Adds a group to a nodes container at the tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IGroup;

public class AddGroupCommand extends AbstractAddLaneChildCommand {

	public AddGroupCommand(String modelId) {
		super(IGroup.class, modelId);
	}
}
