/*
 * Decides which elements the explorer tree shows: projects directly under the workspace root, a
 * working set or the other-projects group always pass, and working sets pass only when they hold
 * at least one element. Resources whose name starts with a dot are hidden, and everything else,
 * including non-resource elements such as java.io.File, passes.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.IWorkingSet;

/**
 * The Class MFExplorerFilter.
 */
public class MFExplorerFilter extends ViewerFilter {

    /** The explorer view. */
    private final MFExplorerView explorerView;

    /**
     * Instantiates a new mF explorer filter.
     *
     * @param explorerView the explorer view
     */
    public MFExplorerFilter(MFExplorerView explorerView) {
        this.explorerView = explorerView;
    }

    /**
     * Gets the explorer view.
     *
     * @return the explorer view
     */
    protected final MFExplorerView getExplorerView() {
        return explorerView;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // This test comes before the dot-name test, so a top-level or grouped project is kept even
        // when its name starts with a dot.
        if (element instanceof IProject
            && (parentElement instanceof IWorkspaceRoot
                || parentElement instanceof IWorkingSet || parentElement instanceof OtherWorkingSetGroupNode)) {
            return true;
        }
        else if (element instanceof IWorkingSet) {
            try {
                // An empty working set is hidden, so a group with no members never appears.
                if (((IWorkingSet) element).getElements().length > 0) {
                    return true;
                }
                else {
                    return false;
                }
            } catch (NumberFormatException e) {
                return true;
            }
        }
        else if (element instanceof IResource && ((IResource) element).getName().startsWith(".")) {
            return false;
        }
        else {
            return true;
        }
    }


}
