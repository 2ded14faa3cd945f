package com.cyderex.commons.mf.ui.commands;

import java.util.List;

import org.eclipse.gef.EditPartViewer;

/**
 * Command used to move a single bendpoint in a graph connection.
 */
public final class MoveBendpointCommand extends AbstractRelativeDimensionsBendpointCommand {

	public MoveBendpointCommand(String modelId, EditPartViewer viewer) {
		super(modelId);
		setLabel("Move Intermediate Node");
	}


	/**
	 * @see AbstractRelativeDimensionsBendpointCommand#updateBendpointsValue(List)
	 */
	@Override
	protected void updateBendpointsValue(final List<int[]> bendpoints) {
		// An index at or past the end leaves the list untouched instead of throwing.
		if (getIndex() < bendpoints.size()) {
			bendpoints.set(getIndex(), createRelativeDimensions());
		}
	}


}
