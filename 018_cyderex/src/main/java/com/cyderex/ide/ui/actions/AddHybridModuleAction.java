package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddHybridModuleCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class AddHybridModuleAction.
 */
public class AddHybridModuleAction extends AddGenericElementAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddHybridModuleAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddHybridModuleCommand as the command
    // type.
    super(editor, AddHybridModuleCommand.class);
  }
}
