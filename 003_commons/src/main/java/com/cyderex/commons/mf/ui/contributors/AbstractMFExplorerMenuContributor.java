/*
 * Builds the selection-driven actions once, on first use, feeds them structured selections, and
 * puts those enabled at menu time into one submenu. Subclasses supply the actions in createActions
 * and may release them in handleDispose, which dispose calls before clearing the list.
 */
package com.cyderex.commons.mf.ui.contributors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public abstract class AbstractMFExplorerMenuContributor extends IMFExplorerContributor.MFExplorerMenuContributor {
  private final String subMenuText;
  private final String subMenuId;
  private final List<BaseSelectionListenerAction> selectionActions = new ArrayList<>();
  private boolean madeDone = false;
  /**
   * True only while createActions runs, so a call back into getSelectionActions from there fails
   * the assertion instead of recursing.
   */
  private boolean making = false;
  private final IShellProvider shellProvider;

  public AbstractMFExplorerMenuContributor(IWorkbenchSite site, String subMenuText, String subMenuId) {
    this.subMenuText = subMenuText;
    this.subMenuId = subMenuId;
    this.shellProvider = new IShellProvider() {
      public Shell getShell() {
        return site.getShell();
      }
    };
  }

  protected final List<BaseSelectionListenerAction> getSelectionActions() {
    if (!madeDone) {
      Assert.isTrue(!making, "Invalid state");
      try {
        making = true;
        List<BaseSelectionListenerAction> actions = createActions(shellProvider);
        if (actions != null) {
          selectionActions.addAll(actions);
        }
      }
      finally {
        making = false;
        // Set in finally, so a throwing createActions still counts as done: the list stays empty,
        // as it does for a null result, and creation is never retried.
        madeDone = true;
      }
    }
    return selectionActions;
  }

  @Override
  public final void dispose() {
    // If the actions were never requested before, this call creates them just so handleDispose can
    // see them.
    handleDispose(getSelectionActions());
    getSelectionActions().clear();
    super.dispose();
  }

  @Override
  public final MenuManager createSubMenu() {
    // Built on the first enabled action; when no action is enabled it stays null and null is
    // returned.
    MenuManager subMenu = null;
    for (BaseSelectionListenerAction action : getSelectionActions()) {
      if (action.isEnabled()) {
        if (subMenu == null) {
          subMenu = new MenuManager(subMenuText, subMenuId);
        }
        subMenu.add(action);
      }
    }
    return subMenu;
  }

  @Override
  public final void selectionChanged(ISelection selection) {
    // Other selection kinds are ignored, so the actions keep their state from the last structured
    // selection.
    if (!(selection instanceof IStructuredSelection)) {
      return;
    }
    for (BaseSelectionListenerAction action : getSelectionActions()) {
      action.selectionChanged((IStructuredSelection) selection);
    }
  }

  protected void handleDispose(List<BaseSelectionListenerAction> actions) {
    // do nothing: override if needed
  }

  protected abstract List<BaseSelectionListenerAction> createActions(IShellProvider shellProvider);
}
