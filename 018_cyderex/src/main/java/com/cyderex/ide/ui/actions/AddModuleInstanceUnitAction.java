package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddModuleInstanceUnitCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for a new Module Instance Unit.
 */
public class AddModuleInstanceUnitAction extends AddGenericElementAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddModuleInstanceUnitAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddModuleInstanceUnitCommand as the
    // command type.
    super(editor, AddModuleInstanceUnitCommand.class);
  }
}
