/*
 * Differs from RemoveFromScenarioAction only in the true flag it passes to
 * AbstractModifyScenarioAction.
 */
package com.cyderex.bpm.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds the selected connectors to the active scenario.
 */
public class AddToScenarioAction extends AbstractModifyScenarioAction {

	public AddToScenarioAction(IWorkbenchPart part) {
		super(part, true);
	}
}
