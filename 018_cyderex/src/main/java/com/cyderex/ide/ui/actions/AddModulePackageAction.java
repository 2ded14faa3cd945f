package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddModulePackageCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class AddModulePackageAction.
 */
public class AddModulePackageAction extends AddGenericElementAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddModulePackageAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddModulePackageCommand as the command
    // type.
    super(editor, AddModulePackageCommand.class);
  }
}
