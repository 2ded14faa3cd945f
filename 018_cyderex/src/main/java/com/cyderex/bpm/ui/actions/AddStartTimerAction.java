/*
 * Only supplies AddStartTimerCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddStartTimerCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a start timer to the selected element of a process.
 */
public class AddStartTimerAction extends AddGenericElementAction {

	public AddStartTimerAction(IWorkbenchPart part) {
		super(part, AddStartTimerCommand.class);
	}
}
