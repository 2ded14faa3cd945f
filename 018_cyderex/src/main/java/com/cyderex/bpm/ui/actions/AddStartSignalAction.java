/*
 * Only supplies AddStartSignalCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddStartSignalCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a start signal to the selected element of a process.
 */
public class AddStartSignalAction extends AddGenericElementAction {

	public AddStartSignalAction(IWorkbenchPart part) {
		super(part, AddStartSignalCommand.class);
	}
}
