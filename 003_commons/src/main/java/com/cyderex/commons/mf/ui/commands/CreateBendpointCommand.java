/*
 * Inserts a new bendpoint into a connection's bendpoint list at the command's index.
 */
package com.cyderex.commons.mf.ui.commands;

import java.util.List;

import org.eclipse.gef.EditPartViewer;

public final class CreateBendpointCommand extends AbstractRelativeDimensionsBendpointCommand {

	public CreateBendpointCommand(String modelId, EditPartViewer viewer) {
		super(modelId);
		setLabel("Create Intermediate Node");
	}

	protected void updateBendpointsValue(List<int[]> bendpoints) {
		// An index past the end is clamped, e.g. index 5 on two points inserts at 2, appending.
		if (getIndex() > bendpoints.size()) {
			setIndex(bendpoints.size());
		}
		bendpoints.add(getIndex(), createRelativeDimensions());
	}
}
