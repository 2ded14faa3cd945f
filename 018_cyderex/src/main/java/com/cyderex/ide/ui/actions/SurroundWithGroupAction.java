package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IOperationGroup;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Wraps the selection in a new Operation Group.
 */
public class SurroundWithGroupAction extends WebMLSurroundWithElementAction {

	public SurroundWithGroupAction(IWorkbenchPart part) {
		super(part, IOperationGroup.class, "Operation Group");
	}
}
