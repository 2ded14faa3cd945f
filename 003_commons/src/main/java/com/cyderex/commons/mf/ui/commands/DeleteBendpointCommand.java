/*
 * Removes the bendpoint at the command's index from a connection's bendpoint list.
 */
package com.cyderex.commons.mf.ui.commands;

import java.util.List;

import org.eclipse.gef.EditPartViewer;

public final class DeleteBendpointCommand extends AbstractRelativeDimensionsBendpointCommand {

	public DeleteBendpointCommand(String modelId, EditPartViewer viewer) {
		super(modelId);
		setLabel("Delete Intermediate Node");
	}

	protected void updateBendpointsValue(List<int[]> bendpoints) {
		// An index at or past the end leaves the list unchanged instead of throwing.
		if (getIndex() < bendpoints.size()) {
			bendpoints.remove(getIndex());
		}
	}

}
