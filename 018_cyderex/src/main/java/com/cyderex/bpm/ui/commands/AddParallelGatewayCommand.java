/*
 * Adds a parallel gateway to a nodes container at the creation tool's location.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IParallelGateway;

public class AddParallelGatewayCommand extends AbstractAddLaneChildCommand {

	public AddParallelGatewayCommand(String modelId) {
		super(IParallelGateway.class, modelId);
	}
}
