/*
 * Only supplies AddIntermediateCatchingConditionalCommand to the shared AddGenericElementAction;
 * enabling, running and the "bpm" model id all come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddIntermediateCatchingConditionalCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a intermediate catching conditional to the selected element of a process.
 */
public class AddIntermediateCatchingConditionalAction extends AddGenericElementAction {

	public AddIntermediateCatchingConditionalAction(IWorkbenchPart part) {
		super(part, AddIntermediateCatchingConditionalCommand.class);
	}
}
