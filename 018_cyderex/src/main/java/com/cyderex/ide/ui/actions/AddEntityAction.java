package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddEntityCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding a new Entity.
 */
public class AddEntityAction extends AddGenericElementAction {

  /**
   * @param editor
   *        the owning editor
   */
  public AddEntityAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddEntityCommand.
    super(editor, AddEntityCommand.class);
  }
}
