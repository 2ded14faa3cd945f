/*
 * Renames the first selected resource through the navigator rename action, but first asks the JDT
 * refactoring save helper to save open editors, using the active shell. The rename is skipped when
 * nothing is selected, when the first resource is null or no longer exists, or when saving does
 * not succeed.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.ui.refactoring.RefactoringSaveHelper;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.navigator.ResourceNavigatorRenameAction;

@SuppressWarnings("restriction")
public class MFResourceRenameWithSavingAction extends
        ResourceNavigatorRenameAction {

    public MFResourceRenameWithSavingAction(Shell shell, TreeViewer viewer) {
        super(shell, viewer);
    }

    @Override
    public void run() {
        final List<?> resources = getSelectedResources();
        if (resources == null || resources.isEmpty()) {
            return;
        }
        IResource currentResource = (IResource) resources.iterator().next();
        if (currentResource == null || !currentResource.exists()) {
            return;
        }
        RefactoringSaveHelper saveHelper = new RefactoringSaveHelper(2);
        // A false result from the save helper returns before super.run, so the resource is not
        // renamed.
        if (!saveHelper.saveEditors(Workbenches.getActiveShell())) {
            return;
        }
        super.run();
    }

}
