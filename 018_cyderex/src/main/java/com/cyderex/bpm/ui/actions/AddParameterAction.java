/*
 * Only supplies AddParameterCommand to AddGenericElementAction; enabling, running and the model id
 * come from the parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddParameterCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a parameter to the selected element of a process.
 */
public class AddParameterAction extends AddGenericElementAction {

	public AddParameterAction(IWorkbenchPart part) {
		super(part, AddParameterCommand.class);
	}
}
