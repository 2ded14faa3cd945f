/*
 * Toggle menu action labelled "Always Show Connections" that turns the connection filter manager's
 * active filter on or off. The button shows as on when the filter is off, since connections are
 * then always shown.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.editors.AlphaConnectionFilterManager;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;

public class ActiveConnectionFiltersMenuAction extends ToggleFilterMenuAction {

  public static final String ID = ActiveConnectionFiltersMenuAction.class
      .getName();

  public ActiveConnectionFiltersMenuAction(ITopToolBarContributor helper) {
    super(helper, "Always Show Connections");
  }

  protected final void updateButtonState() {
    toggleButton(!getFilterManager().isActiveFilter());
  }

  protected void doRun() {
    AlphaConnectionFilterManager filterManager = getFilterManager();
    filterManager.setActiveFilter(!filterManager.isActiveFilter());
  }
}
