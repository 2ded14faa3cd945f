/*
 * Adds a deployment configuration to the selected web project. It is enabled only for a web
 * project selection, and run executes an AddDeploymentConfigurationCommand bound to the editor on
 * the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddDeploymentConfigurationCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding a new DeploymentConfiguration.
 */
public class AddDeploymentConfigurationAction extends LazySelectionAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddDeploymentConfigurationAction(final IWorkbenchPart editor) {
    super(editor);
  }

  @Override
  protected final boolean calculateEnabled() {
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    // A null or non-project selection fails instanceof and leaves the action disabled.
    if (e instanceof IWebProject) {
      return true;
    }
    return false;
  }

  @Override
  public void run() {
    // The cast depends on calculateEnabled having accepted the selection. A null result passes the
    // cast and is then skipped by the check below.
    final IWebProject webProject = (IWebProject) SelectionHelper.getModelElement(getSelection(), true);
    if (webProject != null) {
      final AddDeploymentConfigurationCommand cmd = new AddDeploymentConfigurationCommand(webProject);
      cmd.setEditor((MFGraphEditor) getWorkbenchPart());
      getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }
  }
}
