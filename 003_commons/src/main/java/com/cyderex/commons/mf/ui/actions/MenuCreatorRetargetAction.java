/*
 * Retarget action that is always drawn as a drop-down, and takes its menu from whichever handler
 * the active part contributes.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.ui.actions.LabelRetargetAction;

public class MenuCreatorRetargetAction extends LabelRetargetAction{

  /**
   * Last handler passed in by the retargeting machinery; null when no part supplies one.
   */
  protected IAction localHandler;
  public MenuCreatorRetargetAction(String id, String label) {
    super(id, label);
  }

  @Override
  protected void setActionHandler(IAction newHandler) {
    localHandler = newHandler;
    super.setActionHandler(newHandler);
  }

  @Override
  public int getStyle() {
    return IAction.AS_DROP_DOWN_MENU ;
  }

  @Override
  public IMenuCreator getMenuCreator() {
    // With no handler, the inherited menu creator is used.
    if (localHandler != null) {
      return localHandler.getMenuCreator();
    }
    return super.getMenuCreator();
  }

}
