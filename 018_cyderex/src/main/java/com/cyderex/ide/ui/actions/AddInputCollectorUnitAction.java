package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddInputCollectorUnitCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for a new Input Collector Unit.
 */
public class AddInputCollectorUnitAction extends AddGenericElementAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddInputCollectorUnitAction(final IWorkbenchPart editor) {
    // Delegates everything to the generic add action, with AddInputCollectorUnitCommand as the
    // command type.
    super(editor, AddInputCollectorUnitCommand.class);
  }
}
