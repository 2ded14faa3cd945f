/*
 * Passes the part and the flag false to AbstractGoToSourceTargetAction, which does all the
 * navigation.
 */
package com.cyderex.ide.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Navigate to target unit/operation
 */
public class GoToTargetAction extends AbstractGoToSourceTargetAction {

	public GoToTargetAction(IWorkbenchPart part) {
		super(part, false);
	}
	
}
