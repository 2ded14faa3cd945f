/*
 * Only supplies AddStopMeasurementCommand to AddGenericElementAction; enabling, running and the
 * "bpm" model id come from that parent.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.commands.AddStopMeasurementCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a stop measurement to the selected element of a process.
 */
public class AddStopMeasurementAction extends AddGenericElementAction {

	public AddStopMeasurementAction(IWorkbenchPart part) {
		super(part, AddStopMeasurementCommand.class);
	}
}
