/*
 * Abstract base for intermediate throwing event commands that adds no behaviour, so they get the
 * container check and location of lane children.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.commons.mf.IMFElement;

/**
 * Base of the commands that add an intermediate throwing event.
 */
public abstract class AbstractAddIntermediateThrowingCommand extends AbstractAddLaneChildCommand {

	public AbstractAddIntermediateThrowingCommand(Class<? extends IMFElement> publicType, String modelId) {
		super(publicType, modelId);
	}
}
