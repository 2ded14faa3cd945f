/*
 * Runs AddRowAfterCommand on the selected cell through the part's command stack. The action is
 * enabled only when a cell is selected.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.commands.AddRowAfterCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a Row
 */
public class AddRowAfterAction extends AbstractGridAction {

    public AddRowAfterAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        IMFElement em = SelectionHelper.getModelElement(getSelection(), true);
        return (em instanceof ICell);
    }

    public void run() {
        final AddRowAfterCommand cmd = new AddRowAfterCommand((ICell) SelectionHelper.getModelElement(getSelection(), true));
        // The command is bound to the edit-part viewer before it executes.
        updateEditPartViewer(cmd);
        getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }
}
