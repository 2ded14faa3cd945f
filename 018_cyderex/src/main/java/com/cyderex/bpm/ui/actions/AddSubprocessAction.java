/*
 * Only supplies AddSubprocessCommand to AddGenericElementAction; enabling, running and the model
 * id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddSubprocessCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a subprocess to the selected element of a process.
 */
public class AddSubprocessAction extends AddGenericElementAction {

	public AddSubprocessAction(IWorkbenchPart part) {
		super(part, AddSubprocessCommand.class);
	}
}
