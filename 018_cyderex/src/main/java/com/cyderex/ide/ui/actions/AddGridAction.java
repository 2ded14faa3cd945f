/*
 * Adds a layout grid. Enablement is checked in calculateEnabled, and run passes the selection to
 * AddGridCommand, prepares it with updateEditPartViewer and executes it on the command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.ui.commands.AddGridCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a Grid action.
 */
public class AddGridAction extends AbstractGridAction {

  public AddGridAction(final IWorkbenchPart workbenchPart) {
    super(workbenchPart);
  }

  @Override
  protected final boolean calculateEnabled() {
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    if (e instanceof IPage) {
      final IPage page = (IPage) e;
      // A page qualifies only when it is top level and has no grid yet, so a second grid is never
      // offered on the same page.
      if (page.isTopLevelPage() && page.getGrid() == null) {
        return true;
      }
      return false;
    } else if (e instanceof ICell || e instanceof ISubPage || e instanceof ICustomLocation) {
      // A cell, sub-page or custom location qualifies only when it has no "layout:Grid" child,
      // which keeps each container to one grid.
      if (e.selectSingleElement("layout:Grid") == null) {
        return true;
      }
      return false;
    } else {
      return false;
    }
  }

  @Override
  public void run() {
    // The selected element is passed through without a cast, since the accepted types share no
    // common subtype here.
    final AddGridCommand cmd = new AddGridCommand(SelectionHelper.getModelElement(getSelection(), true));
    updateEditPartViewer(cmd);
    getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
  }
}
