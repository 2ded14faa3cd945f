/*
 * Adds a measurement of type START through the shared measurement command.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.MeasurementConnection;

public class AddStartMeasurementCommand extends AbstractAddMeasurementCommand {

	public AddStartMeasurementCommand(String modelId) {
		super(modelId, MeasurementConnection.Type.START);
	}
}
