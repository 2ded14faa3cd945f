/*
 * Menu action that ends scenario editing through the toolbar contributor's editing manager;
 * failures are logged, not thrown, and the toggle button is switched off either way.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.editors.BPMTopToolBarContributor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

public class FinishEditingScenarioMenuAction extends
		AbstractScenarioMenuAction {
	public FinishEditingScenarioMenuAction(BPMTopToolBarContributor helper) {
		super(helper, "Finish", true);
	}

	public void run() {
		try {
			getHelper().getEditingManager().finishEditingScenario();
		} catch (Throwable t) {
			WRUIStartupPlugin
					.logException(t, "com.cyderex.commons.mf.ui");
			return;
		} finally {
			toggleButton(false);
		}
	}
}
