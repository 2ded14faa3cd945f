/*
 * Only supplies AddIntermediateCatchingErrorCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingErrorCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching error to the selected element of a process.
 */
public class AddIntermediateCatchingErrorAction extends AddGenericElementAction {

	public AddIntermediateCatchingErrorAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingErrorCommand.class);
	}
}
