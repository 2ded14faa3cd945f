/*
 * Only supplies AddLaneCommand to AddGenericElementAction; enabling, running and the model id are
 * inherited.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddLaneCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a lane to the selected element of a process.
 */
public class AddLaneAction extends AddGenericElementAction {

	public AddLaneAction(IWorkbenchPart part) {
		super(part, AddLaneCommand.class);
	}
}
