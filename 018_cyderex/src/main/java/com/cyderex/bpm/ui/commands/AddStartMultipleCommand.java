/*
 * Adds a multiple start event through the generic start event base, placed like any lane child.
 */
package com.cyderex.bpm.ui.commands;

import com.cyderex.bpm.model.IStartMultiple;

public class AddStartMultipleCommand extends AbstractAddGenericStartEventCommand {

	public AddStartMultipleCommand(String modelId) {
		super(IStartMultiple.class, modelId);
	}
}
