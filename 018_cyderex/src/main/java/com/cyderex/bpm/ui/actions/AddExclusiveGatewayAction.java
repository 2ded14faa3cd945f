/*
 * Only supplies AddExclusiveGatewayCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddExclusiveGatewayCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a exclusive gateway to the selected element of a process.
 */
public class AddExclusiveGatewayAction extends AddGenericElementAction {

	public AddExclusiveGatewayAction(IWorkbenchPart part) {
		super(part, AddExclusiveGatewayCommand.class);
	}
}
