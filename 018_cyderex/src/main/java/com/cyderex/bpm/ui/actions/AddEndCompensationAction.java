/*
 * Only supplies AddEndCompensationCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEndCompensationCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a end compensation to the selected element of a process.
 */
public class AddEndCompensationAction extends AddGenericElementAction {

	public AddEndCompensationAction(IWorkbenchPart part) {
		super(part, AddEndCompensationCommand.class);
	}
}
