/*
 * Adds an intermediate catching signal event by passing its model type to the shared intermediate
 * catching command.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateCatchingSignal;

public class AddIntermediateCatchingSignalCommand extends AbstractAddIntermediateCatchingCommand {

	public AddIntermediateCatchingSignalCommand(String modelId) {
		super(IIntermediateCatchingSignal.class, modelId);
	}
}
