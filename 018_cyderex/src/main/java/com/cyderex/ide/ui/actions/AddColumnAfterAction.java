/*
 * Inserts a grid column after the selected cell: the action is enabled only for a cell selection,
 * and run executes an AddColumnAfterCommand on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.commands.AddColumnAfterCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add column after action.
 */
public class AddColumnAfterAction extends AbstractGridAction {

  public AddColumnAfterAction(final IWorkbenchPart workbenchPart) {
    super(workbenchPart);
  }

  @Override
  protected final boolean calculateEnabled() {
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    if (e instanceof ICell) {
      return true;
    } else {
      return false;
    }
  }

  public void run() {
    final AddColumnAfterCommand cmd = new AddColumnAfterCommand(
      (ICell) SelectionHelper.getModelElement(getSelection(), true));
    // The inherited updateEditPartViewer is applied to the command before it runs, and execution
    // goes through the command stack.
    updateEditPartViewer(cmd);
    getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }
}
