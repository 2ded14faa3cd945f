/*
 * Only supplies AddServiceTaskCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddServiceTaskCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a service task to the selected element of a process.
 */
public class AddServiceTaskAction extends AddGenericElementAction {

	public AddServiceTaskAction(IWorkbenchPart part) {
		super(part, AddServiceTaskCommand.class);
	}
}
