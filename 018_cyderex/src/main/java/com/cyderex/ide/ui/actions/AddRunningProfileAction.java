/*
 * Adds a running profile to the web project of the selected element, using
 * AddRunningProfileCommand on the part's command stack. The action is enabled on the
 * running-profiles container, or on a web project that has no such container yet.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddRunningProfileCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a RunningProfile
 */
public class AddRunningProfileAction extends LazySelectionAction {

    public AddRunningProfileAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
        // A web project selection enables the action only while getRunningProfiles() is null.
        // After the container exists, the container itself must be selected.
        if (element instanceof IWebProject) {
            if (((IWebProject) element).getRunningProfiles() == null)
                return true;
            else
                return false;
        }
        if (element instanceof IRunningProfiles) {
            return true;
        }
        return false;
    }

    public void run() {
        IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
        // The command always targets the root web project, whether the selection was the project
        // or the profiles container. The part must be an MFGraphEditor for the cast below.
        AddRunningProfileCommand cmd = new AddRunningProfileCommand((IWebProject) element.getRootElement());
        cmd.setEditor((MFGraphEditor) getWorkbenchPart());
        getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }

}
