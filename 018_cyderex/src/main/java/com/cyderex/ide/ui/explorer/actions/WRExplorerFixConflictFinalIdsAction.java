/*
 * Action labelled "Fix Conflict Final Ids" that disables itself on every selection change; its run
 * method does nothing.
 */
package com.cyderex.ide.ui.explorer.actions;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

public class WRExplorerFixConflictFinalIdsAction extends AbstractWRExplorerOutputAction {

    public WRExplorerFixConflictFinalIdsAction(IWorkbenchSite site) {
        super(site);
        setText("Fix Conflict Final Ids");
        setToolTipText(getText());
    }

    public void selectionChanged(IStructuredSelection selection) {
        setEnabled(false);
    }

    public void run(IStructuredSelection selection) {
        // No-op: the action is always disabled.
    }
}
