/*
 * Passes the part and the flag true to AbstractGoToSourceTargetAction, which does all the
 * navigation.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Navigate to source unit/operation
 */
public class GoToSourceAction extends AbstractGoToSourceTargetAction {

	public GoToSourceAction(IWorkbenchPart part) {
		super(part, true);
	}
}
