/*
 * Action that wraps selected nodes in a new group by giving the surround base action the IGroup
 * type and the label "Group".
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.IGroup;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Surrounds the selected nodes of a lane with a new group.
 */
public class SurroundWithGroupAction extends BPMSurroundWithElementAction {

	public SurroundWithGroupAction(IWorkbenchPart part) {
		super(part, IGroup.class, "Group");
	}
}
