package com.cyderex.commons.mf.ui.explorer.views;

import com.google.common.base.Preconditions;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

/**
 * The Class MFExplorerComparator.
 */
public class MFExplorerComparator extends ViewerComparator {

    /** The Constant DEFAULT_COMPARATOR. */
    private static final ViewerComparator DEFAULT_COMPARATOR = new ViewerComparator(
        String.CASE_INSENSITIVE_ORDER);

    /** The explorer view. */
    private final MFExplorerView explorerView;

    /**
     * Instantiates a new mF explorer comparator.
     *
     * @param explorerView the explorer view
     */
    public MFExplorerComparator(MFExplorerView explorerView) {
        // Rejects a null view here, so a missing view fails when the comparator is built rather
        // than later.
        this.explorerView = Preconditions.checkNotNull(explorerView);
    }

    /**
     * Gets the explorer view.
     *
     * @return the explorer view
     */
    public final MFExplorerView getExplorerView() {
        return explorerView;
    }

    /* (non-Javadoc)
     * Returns the category of the given element.
     * The following ordering is used:
     * <ol>
     * <li>open projects and working sets</li>
     * <li>closed projects and the other projects group</li>
     * <li>folders</li>
     * <li>files</li>
     * <li>file system directories</li>
     * <li>file system files</li>
     * </ol>
     *
     * @param element The element to get the category for, or <code>null</code>.
     * @return the category of the element or <code>0</code> for an unknown type.
     */
    public int category(Object element) {
        // Lower categories sort first, and the values step by 10. A null or unknown element gets
        // 0, so it sorts before every known kind.
        if (element instanceof IFile) {
            return 40;
        } else if (element instanceof IFolder) {
            return 30;
        } else if (element instanceof IProject) {
            // Closed projects share category 20 with the other-projects group, so they come after
            // open projects and working sets.
            if (!((IProject) element).isOpen()) {
                return 20;
            } else {
                return 10;
            }
        } else if (element instanceof IWorkingSet) {
            return 10;
        } else if (element instanceof OtherWorkingSetGroupNode) {
            return 20;
        } else if (element instanceof File) {
            File file = (File) element;
            // A path that does not exist is not a directory, so it gets 60 and sorts with plain
            // files.
            if (file.isDirectory()) {
                return 50;
            } else {
                return 60;
            }
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // Category decides first. Values stay within 0..60, so the subtraction cannot overflow.
        int cat1 = category(e1);
        int cat2 = category(e2);
        if (cat1 != cat2) {
            return cat1 - cat2;
        }
        try {
            // Working sets keep the order of the manager's list, matched by identity. A set not
            // found keeps index -1 and sorts before listed ones. Two unlisted sets tie at -1 and
            // fall through to name order.
            if (e1 instanceof IWorkingSet && e2 instanceof IWorkingSet) {
                int i1 = -1;
                int i2 = -1;
                IWorkingSet[] workingSets = PlatformUI.getWorkbench()
                    .getWorkingSetManager().getAllWorkingSets();
                for (int i = 0; workingSets != null && i < workingSets.length; i++) {
                    IWorkingSet wSet = workingSets[i];
                    if (wSet == e1) {
                        i1 = i;
                    }
                    if (wSet == e2) {
                        i2 = i;
                    }
                }
                if (i1 != i2) {
                    return i1 - i2;
                }
            }
            // Same category, or working sets at the same index, are ordered by their viewer label,
            // ignoring case.
            return DEFAULT_COMPARATOR.compare(viewer, e1, e2);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
