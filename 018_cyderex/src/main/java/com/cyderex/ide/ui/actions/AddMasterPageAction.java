package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddMasterPageCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding a new Master Page.
 */
public class AddMasterPageAction extends AddGenericElementAction {

  /**
   * @param editor
   *        the owning editor
   */
  public AddMasterPageAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddMasterPageCommand.
    super(editor, AddMasterPageCommand.class);
  }
}
