/*
 * Abstract base for start event commands that adds no behaviour, so start events get the container
 * check and location of lane children.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.commons.mf.IMFElement;

/**
 * Base of the commands that add a start event.
 */
public abstract class AbstractAddGenericStartEventCommand extends AbstractAddLaneChildCommand {

	public AbstractAddGenericStartEventCommand(Class<? extends IMFElement> publicType, String modelId) {
		super(publicType, modelId);
	}
}
