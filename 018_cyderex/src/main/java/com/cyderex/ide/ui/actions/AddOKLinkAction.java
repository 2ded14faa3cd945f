/*
 * Starts the connection tool for an OK link. AddOKLinkCommand's static checks decide both whether
 * the action is enabled for the selection and whether each source and target pair may be joined.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.commands.AddOKLinkCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Add a OKUnitLink
 */
public class AddOKLinkAction extends AbstractConnectionAction {

    public AddOKLinkAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        return AddOKLinkCommand.canStart(SelectionHelper.getModelElement(getSelection(), true));
    }

    @Override
    public void run() {
        runTool();
    }

    @Override
    protected String getToolName() {
        return "OK Link";
    }

    @Override
    public boolean canJoin(IMFElement source, IMFElement target) {
        // A join needs a valid start on the source and a valid completion for the pair. canStart
        // is evaluated first.
        if (AddOKLinkCommand.canStart(source) && AddOKLinkCommand.canComplete(source, target)) {
            return true;
        }
        return false;
    }

}
