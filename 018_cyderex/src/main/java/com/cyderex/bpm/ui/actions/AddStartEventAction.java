/*
 * Only supplies AddStartEventCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddStartEventCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a start event to the selected element of a process.
 */
public class AddStartEventAction extends AddGenericElementAction {

	public AddStartEventAction(IWorkbenchPart part) {
		super(part, AddStartEventCommand.class);
	}
}
