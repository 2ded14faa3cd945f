/*
 * Adds a property child to the selected model element by running a generic add command for
 * IProperty on the part's command stack. The action is enabled for any selected element except
 * properties, generalizations, generic modules, module views and module packages.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a Property
 */
public class AddPropertyAction extends AbstractGridAction {

    public AddPropertyAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        IMFElement em = SelectionHelper.getModelElement(getSelection(), true);
        // No selection disables the action, and so do the five excluded element kinds.
        if (em == null || em instanceof IProperty || em instanceof IGeneralization || 
                em instanceof IGenericModule || em instanceof IModuleView || em instanceof IModulePackage)
        {
            return false;
        }
        return true;
    }

    public void run() {
        IMFElement em = SelectionHelper.getModelElement(getSelection(), true);
        final AddGenericElementCommand cmd = new AddGenericElementCommand(em, IProperty.class);
        // In a graph editor the command is bound to that editor. In any other part it is bound to
        // the edit-part viewer through the grid base class. Either way, it runs on the part's
        // command stack.
        if (getWorkbenchPart() instanceof MFGraphEditor) {
            cmd.setEditor((MFGraphEditor) getWorkbenchPart());
        } else {
            updateEditPartViewer(cmd);
        }
        getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }
}
