/*
 * Only supplies AddEndTerminateCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddEndTerminateCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a end terminate to the selected element of a process.
 */
public class AddEndTerminateAction extends AddGenericElementAction {

	public AddEndTerminateAction(IWorkbenchPart part) {
		super(part, AddEndTerminateCommand.class);
	}
}
