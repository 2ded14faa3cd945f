/*
 * Removes the grid row of the selected cell through an undoable command on the part's command
 * stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.commands.RemoveRowCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveRowAction extends AbstractGridAction {

    public RemoveRowAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        // Enabled only when the selection resolves to a cell.
        return SelectionHelper.getModelElement(getSelection(), true) instanceof ICell;
    }

    @Override
    public void run() {
        RemoveRowCommand cmd = new RemoveRowCommand((ICell) SelectionHelper.getModelElement(getSelection(), true));
        // The command is linked to the edit part viewer first, then executed on the part's command
        // stack, so it can be undone.
        updateEditPartViewer(cmd);
        getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }

}
