package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddAreaCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding a new Area.
 */
public class AddAreaAction extends AddGenericElementAction {

  /**
   * Binds the generic add action to AddAreaCommand; all behaviour comes from the superclass.
   */
  public AddAreaAction(final IWorkbenchPart editor) {
    super(editor, AddAreaCommand.class);
  }
}
