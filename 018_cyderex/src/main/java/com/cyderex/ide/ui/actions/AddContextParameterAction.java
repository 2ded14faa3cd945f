/*
 * Adds a context parameter to a web model. It is enabled when the selection is a web model or a
 * web project. For a project, run first looks up the project's "WebModel" child and then executes
 * an AddContextParameterCommand on the command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddContextParameterCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding parameters to a Context.
 */
public class AddContextParameterAction extends LazySelectionAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddContextParameterAction(final IWorkbenchPart editor) {
    super(editor);
  }

  @Override
  protected final boolean calculateEnabled() {
    final IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
    // Any other selection, including null, disables the action.
    if (!(element instanceof IWebModel) && !(element instanceof IWebProject)) {
      return false;
    }
    return true;
  }

  @Override
  public void run() {
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    IWebModel webModel = null;
    if (e instanceof IWebProject) {
      // If the project has no "WebModel" child, webModel stays null and no command is executed.
      webModel = (IWebModel) ((IWebProject) e).selectSingleElement("WebModel");
    } else {
      webModel = (IWebModel) e;
    }
    if (webModel != null) {
      // The command receives both the resolved web model and the originally selected element,
      // which may be the project.
      final AddContextParameterCommand cmd = new AddContextParameterCommand(webModel, e);
      cmd.setEditor((MFGraphEditor) getWorkbenchPart());
      getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }
  }
}
