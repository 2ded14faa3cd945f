/*
 * Disables or enables one non-workspace style project by writing a per-project boolean preference
 * and refreshing the explorer tree. The selection decides the target and whether the action is
 * enabled, and running the action consumes that target. The instance listens for workspace changes
 * from construction until dispose.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.ide.styles.core.IStyleProject;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;

public class DisableNoWorkspaceResourceAction extends Action implements IResourceChangeListener {

  private final MFExplorerView explorerView;
  private final boolean disableFlag;
  private String key;

  public DisableNoWorkspaceResourceAction(MFExplorerView wrExplorerView, boolean disableFlag) {
    // The flag selects both the label and the preference value written: true for Disable, false
    // for Enable.
    super(disableFlag ? "Disable" : "Enable");
    this.explorerView = wrExplorerView;
    this.disableFlag = disableFlag;
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
  }

  public void setSelection(IStructuredSelection selection) {
    setEnabled(false);
    IStyleProject srcStyleProject = null;
    if (selection != null && selection.size() == 1) {
      Object obj = selection.getFirstElement();
      if (obj instanceof IStyleProject) {
        srcStyleProject = (IStyleProject) obj;
      }
    }
    if (srcStyleProject != null) {
      if (srcStyleProject.isWorkspaceProject()) {
        srcStyleProject = null;
      } else if (srcStyleProject.isAvailable(null) != disableFlag) {
        srcStyleProject = null;
      }
    }
    key = null;
    // The project named WRDefault is never a target; any other name gives a key such as
    // MODELING_DISABLE_DEFAULT_STYLE.MyStyles.
    if (srcStyleProject != null && !srcStyleProject.getName().equals("WRDefault")) {
      key = "MODELING_DISABLE_DEFAULT_STYLE." + srcStyleProject.getName();
    }
    setEnabled(key != null);
  }

  public void run() {
    if (key == null) {
      return;
    }
    try {
      doRun();
    } finally {
      // Clearing the key in finally makes a repeated run without a new selection do nothing, even
      // when the work failed.
      key = null;
    }
  }

  private void doRun() {
    Shell shell = explorerView.getSite().getShell();
    try {
      MFUIPlugin.getDefault().getPreferenceStore().setValue(key, disableFlag);
      TreeViewer viewer = explorerView.getViewer();
      viewer.refresh(viewer.getInput());
    } catch (Throwable e) {
      // Any failure, errors included, is shown in a dialog, titled for example "Disable Error",
      // instead of being propagated.
      ExceptionDialog.openException(shell, getText() + " Error", "Unable to " + getText().toLowerCase() + " style project", e);
    }
  }

  public void resourceChanged(IResourceChangeEvent resourceEvent) {
  }

  public void dispose() {
    // This must be called to remove the workspace listener added in the constructor.
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
  }

}
