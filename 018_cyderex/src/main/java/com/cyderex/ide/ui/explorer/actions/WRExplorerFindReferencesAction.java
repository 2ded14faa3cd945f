/*
 * Searches a project for references to the selected files. selectionChanged and run both group the
 * selection by project through the inherited getResources, keeping only existing files, and act
 * only when exactly one project results. run turns each file's project-relative path into a search
 * string with the leading "WebContent" segment stripped. It then runs a FilePropertySearchQuery in
 * the background and shows the results in the search view. Any Throwable raised in run is logged
 * and not shown to the user.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.ui.search.FilePropertySearchQuery;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IWorkbenchSite;

public class WRExplorerFindReferencesAction extends AbstractWRExplorerOutputAction {

    private final static boolean ENABLED = true;

    /**
     * Keeps only existing IFile objects, so folders, projects and deleted files are left out
     * before grouping.
     */
    final private static Predicate FILE_PREDICATE = new Predicate() {
        public boolean evaluate(Object object) {
            if (object instanceof IFile && ((IFile) object).exists()) {
                return true;
            }
            return false;
        }
    };

    public WRExplorerFindReferencesAction(IWorkbenchSite site) {
        super(site);
        setText("Search File in Project");
        setToolTipText(getText());
        setImageDescriptor(MFImages.getDescriptor(MFImages.Key.BLANK));
    }

    public void selectionChanged(IStructuredSelection selection) {
        setEnabled(computeEnabled(selection));
    }

    private boolean computeEnabled(IStructuredSelection selection) {
        @SuppressWarnings("rawtypes")
        final Map<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> resources =
            getResources(selection, FILE_PREDICATE);
        // Zero projects, or files from several projects, leave the action disabled.
        if ((resources != null) && (resources.size() == 1)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    public void run(IStructuredSelection selection) {
        try {
            final Map<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> resources =
                getResources(selection, FILE_PREDICATE);

            if ((resources != null) && (resources.size() == 1)) {
                // The map has exactly one entry here, so this loop runs once.
                for (Map.Entry<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> entry : resources
                    .entrySet()) {
                    final Collection<String> valuesToSearch =
                        getValuesToSearch(entry.getValue().second);
                    final ISearchQuery query =
                        new FilePropertySearchQuery(entry.getKey(), valuesToSearch);
                    // The view is activated first so that getSearchResultView has an open view to
                    // return for the query's results.
                    NewSearchUI.activateSearchResultView();
                    ISearchResultViewPart view = NewSearchUI.getSearchResultView();
                    NewSearchUI.runQueryInBackground(query, view);
                }
            }
        } catch (Throwable e) {
            WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
        }
    }

    @SuppressWarnings("rawtypes")
    private final static Collection<String> getValuesToSearch(Collection<IResource> resources) {
        Collection<String> valuesToSearch = new HashSet<String>();
        if (resources != null && !resources.isEmpty()) {
            for (IResource res : resources) {
                IPath path = res.getProjectRelativePath();
                if (!"WebContent".equals(path.segment(0))) {
                    continue;
                }
                path = path.removeFirstSegments(1);

                String valueToSearch = path.toString();
                if (StringUtils.isNotBlank(valueToSearch)) {
                    valuesToSearch.add(valueToSearch);
                }
            }
            return valuesToSearch;
        }
        return valuesToSearch;
    }
}
