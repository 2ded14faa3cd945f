/*
 * Only supplies AddStartMultipleCommand to AddGenericElementAction; enabling, running and the
 * model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddStartMultipleCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a start multiple to the selected element of a process.
 */
public class AddStartMultipleAction extends AddGenericElementAction {

	public AddStartMultipleAction(IWorkbenchPart part) {
		super(part, AddStartMultipleCommand.class);
	}
}
