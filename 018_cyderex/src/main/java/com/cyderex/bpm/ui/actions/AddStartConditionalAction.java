/*
 * Only supplies AddStartConditionalCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddStartConditionalCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a start conditional to the selected element of a process.
 */
public class AddStartConditionalAction extends AddGenericElementAction {

	public AddStartConditionalAction(IWorkbenchPart part) {
		super(part, AddStartConditionalCommand.class);
	}
}
