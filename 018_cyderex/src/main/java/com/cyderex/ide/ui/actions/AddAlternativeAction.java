/*
 * Adds an alternative by handing AddAlternativeCommand to the generic add-element action.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.commands.AddAlternativeCommand;

import org.eclipse.ui.IWorkbenchPart;

public class AddAlternativeAction extends AddGenericElementAction {

  public AddAlternativeAction(IWorkbenchPart part) {
    super(part, AddAlternativeCommand.class);
  }

}
