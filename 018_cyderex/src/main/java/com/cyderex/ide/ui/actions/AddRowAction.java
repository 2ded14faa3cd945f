/*
 * Adds the first row to a grid. The action is enabled only when the selected element is a grid
 * with no layout:Row children yet, and the command runs on the part's command stack after being
 * bound to the edit-part viewer.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.commands.AddRowCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a Row
 */
public class AddRowAction extends AbstractGridAction {

    public AddRowAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        IMFElement em = SelectionHelper.getModelElement(getSelection(), true);
        if (em instanceof IGrid) {
            // A grid that already has any row disables this action. The before and after row
            // actions, which are enabled on cells, take over from there.
            return em.selectElements("layout:Row").isEmpty();
        }
        return false;
    }

    public void run() {
        final AddRowCommand cmd = new AddRowCommand((IGrid) SelectionHelper.getModelElement(getSelection(), true));
        updateEditPartViewer(cmd);
        getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }
}
