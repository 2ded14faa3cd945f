package com.cyderex.bpm.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Removes the selected connectors from the active scenario.
 */
public class RemoveFromScenarioAction extends AbstractModifyScenarioAction {

	public RemoveFromScenarioAction(IWorkbenchPart part) {
		super(part, false);
	}
}
