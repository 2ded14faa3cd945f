package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddKOCollectorUnitCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding a KO Collector Unit.
 */
public class AddKOCollectorUnitAction extends AddGenericElementAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddKOCollectorUnitAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddKOCollectorUnitCommand as the
    // command type.
    super(editor, AddKOCollectorUnitCommand.class);
  }
}
