/*
 * Adds a database configuration to a deployment configuration. The action is enabled only when the
 * selection is a deployment configuration, and run executes an AddDatabaseConfigurationCommand
 * bound to the editor on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.ui.commands.AddDatabaseConfigurationCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that adds a database deployment configuration.
 */
public class AddDatabaseConfigurationAction extends LazySelectionAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddDatabaseConfigurationAction(final IWorkbenchPart editor) {
    super(editor);
  }

  @Override
  protected final boolean calculateEnabled() {
    // Because instanceof is false for null, an empty or unresolvable selection disables the
    // action.
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    if (e instanceof IDeploymentConfiguration) {
      return true;
    }
    return false;
  }

  @Override
  public void run() {
    // The cast relies on calculateEnabled having accepted the selection. Only a deployment
    // configuration or null passes through here safely.
    final IDeploymentConfiguration conf = (IDeploymentConfiguration) SelectionHelper.getModelElement(getSelection(),
      true);
    // A null selection is skipped instead of producing a command.
    if (conf != null) {
      final AddDatabaseConfigurationCommand cmd = new AddDatabaseConfigurationCommand(conf);
      // The cast requires the workbench part to be an MFGraphEditor.
      cmd.setEditor((MFGraphEditor) getWorkbenchPart());
      getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }
  }
}
