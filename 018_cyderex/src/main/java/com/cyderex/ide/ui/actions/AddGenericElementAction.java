package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.AbstractAddGenericElementAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class AddGenericElementAction.
 */
public class AddGenericElementAction extends AbstractAddGenericElementAction {

  /**
   * Instantiates a new add generic element action.
   * 
   * @param editor
   *        the editor
   * @param commandClass
   *        the command class
   */
  public AddGenericElementAction(final IWorkbenchPart editor, final Class<? extends SelectionCommand> commandClass) {
    // The raw Class cast matches the superclass constructor; "webml" is the same fixed argument
    // for every subclass.
    super(editor, (Class) commandClass, "webml");
  }
}
