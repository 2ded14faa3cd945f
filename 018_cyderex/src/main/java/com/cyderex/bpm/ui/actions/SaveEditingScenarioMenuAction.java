/*
 * Menu action that has the helper's editing manager save the editing scenario, logging any failure
 * instead of throwing it.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.editors.BPMTopToolBarContributor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

public class SaveEditingScenarioMenuAction extends AbstractScenarioMenuAction {

  public SaveEditingScenarioMenuAction(BPMTopToolBarContributor helper) {
    super(helper, "Save Scenario", true);
  }

  @Override
  public void run() {
    try {
      getHelper().getEditingManager().saveEditingScenario();
    } catch (Throwable e) {
      WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
    } finally {
      // Runs even when saving fails, so the toggle button is released either way.
      toggleButton(false);
    }
  }

}
