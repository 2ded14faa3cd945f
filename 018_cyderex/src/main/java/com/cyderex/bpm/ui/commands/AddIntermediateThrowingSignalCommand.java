/*
 * Adds an intermediate throwing signal event by passing its type to the throwing base, which
 * places it like other lane children.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IIntermediateThrowingSignal;

public class AddIntermediateThrowingSignalCommand extends AbstractAddIntermediateThrowingCommand {

	public AddIntermediateThrowingSignalCommand(String modelId) {
		super(IIntermediateThrowingSignal.class, modelId);
	}
}
