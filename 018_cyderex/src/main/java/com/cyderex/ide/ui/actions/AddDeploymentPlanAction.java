/*
 * Adds a deployment plan to the selected web project. Enablement requires a project selection, and
 * run binds the command either to a graph editor or through updateEditPartViewer before executing
 * it on the command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddDeploymentPlanCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a DeploymentPlan action.
 */
public class AddDeploymentPlanAction extends AbstractGridAction {

  public AddDeploymentPlanAction(final IWorkbenchPart workbenchPart) {
    super(workbenchPart);
  }

  @Override
  protected final boolean calculateEnabled() {
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    if (e instanceof IWebProject) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void run() {
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    // The command receives the selected element as a plain IMFElement, with no cast to the project
    // type.
    AddDeploymentPlanCommand cmd = new AddDeploymentPlanCommand(e);
    // Only a graph editor can take setEditor. Any other part type is prepared through the
    // inherited updateEditPartViewer.
    if (getWorkbenchPart() instanceof MFGraphEditor) {
      cmd.setEditor((MFGraphEditor) getWorkbenchPart());
    } else {
      updateEditPartViewer(cmd);
    }
    getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }
}
