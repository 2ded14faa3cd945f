package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddContentModuleCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class AddContentModuleAction.
 */
public class AddContentModuleAction extends AddGenericElementAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddContentModuleAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddContentModuleCommand as the command
    // type.
    super(editor, AddContentModuleCommand.class);
  }
}
