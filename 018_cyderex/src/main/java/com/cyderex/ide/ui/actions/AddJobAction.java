package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddJobCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Class for adding Job.
 */
public class AddJobAction extends AddGenericElementAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddJobAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddJobCommand.
    super(editor, AddJobCommand.class);
  }
}
