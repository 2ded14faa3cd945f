/*
 * Only supplies AddExclusiveEventGatewayCommand to the shared AddGenericElementAction; enabling,
 * running and the "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddExclusiveEventGatewayCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a exclusive event gateway to the selected element of a process.
 */
public class AddExclusiveEventGatewayAction extends AddGenericElementAction {

	public AddExclusiveEventGatewayAction(IWorkbenchPart part) {
		super(part, AddExclusiveEventGatewayCommand.class);
	}
}
