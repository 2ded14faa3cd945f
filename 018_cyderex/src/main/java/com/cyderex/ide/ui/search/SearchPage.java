/*
 * Provides a CydeRex page for the Eclipse search dialog. A scope callback handed to the composite
 * turns the dialog's selected scope into an array of projects when asked. performAction starts a
 * SearchQuery from the composite's pattern and saves the page settings once the query has started.
 * setContainer must be called before the scope is requested, because each scope helper reads the
 * container.
 */
package com.cyderex.ide.ui.search;

import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkingSet;

/**
 * Search dialog page that delegates its controls and pattern to CydeRexSearchComposite and runs a
 * SearchQuery in the background.
 */
public class SearchPage extends DialogPage implements ISearchPage {

    private ISearchPageContainer container;
    private CydeRexSearchComposite wrSearchComposite;

    public SearchPage() {
        super();

        // The callback reads the container field at call time, so it works even though it is built
        // here before setContainer is called.
        final CydeRexSearchComposite.ICydeRexSearchPage wrSearchPage = new CydeRexSearchComposite.ICydeRexSearchPage() {
            public ISearchPageContainer getContainer() {
                return SearchPage.this.container;
            }

            public IProject[] getSearchScope() {
                // Each dialog scope maps to a helper; an unknown scope value falls back to every
                // project in the workspace, like WORKSPACE_SCOPE.
                switch (SearchPage.this.container.getSelectedScope()) {
                case ISearchPageContainer.WORKSPACE_SCOPE:
                    return ResourcesPlugin.getWorkspace().getRoot().getProjects();
                case ISearchPageContainer.SELECTION_SCOPE:
                    return getSelectedResourcesScope();
                case ISearchPageContainer.WORKING_SET_SCOPE:
                    return getSelectedWorkingSetsScope();
                case ISearchPageContainer.SELECTED_PROJECTS_SCOPE:
                    return getEnclosingProjectScope();
                default:
                    return ResourcesPlugin.getWorkspace().getRoot().getProjects();
                }
            }

            public int getSelectedTab() {
                return 0;
            }
        };

        wrSearchComposite = new CydeRexSearchComposite(SearchPage.class.getName(), wrSearchPage, false);
    }

    @Override
    public boolean performAction() {
        try {
            // Activating the view first lets getSearchResultView return it, so the query runs into
            // that view.
            NewSearchUI.activateSearchResultView();
            ISearchResultViewPart view = NewSearchUI.getSearchResultView();
            NewSearchUI.runQueryInBackground(new SearchQuery(wrSearchComposite.getSearchPatternData()), view);
        }
        catch (Throwable e) {
            MessageDialog.openError(this.getShell(), "ERROR", "ERROR");
            return false;
        }
        // Sto memorizzando in dialogsettings solo i valori riguardanti la pagina di ricerca.
        // Se volessi memorizzare anche altri settings fatti nella dialog potrei utilizzare ISearchPageContainer.getExtendedInfo()
        wrSearchComposite.storeSettings();
        return true;
    }

    public void setContainer(ISearchPageContainer container) {
        this.container = container;
    }

    public void createControl(Composite parent) {
        // The composite builds all controls; this page only registers the returned composite as
        // its control.
        Composite comp = wrSearchComposite.createComposite(parent);
        this.setControl(comp);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The composite is told to show only when the page is becoming visible, and before the
            // superclass makes it visible.
            wrSearchComposite.show();
        }
        super.setVisible(visible);
    }

    private IProject[] getSelectedResourcesScope() {
        ISelection sel = container.getSelection();
        IProject[] projects = (IProject[])null;
        // A selection that is not structured, or is empty, adds no projects.
        if ((sel instanceof IStructuredSelection) && !(sel.isEmpty())) {
            for (Iterator iter = ((IStructuredSelection) sel).iterator(); iter.hasNext();) {
                Object curr = iter.next();
                // Working sets are tested before the general IAdaptable case because IWorkingSet
                // is itself adaptable and would otherwise be treated as one resource.
                if (curr instanceof IWorkingSet) {
                    IWorkingSet workingSet = (IWorkingSet) curr;
                    // An empty aggregate working set ends the loop at once and widens the scope to
                    // the whole workspace, ignoring the rest of the selection.
                    if (workingSet.isAggregateWorkingSet() && workingSet.isEmpty()) {
                        return ResourcesPlugin.getWorkspace().getRoot().getProjects();
                    }
                    // ArrayUtils.addAll accepts a null first array and returns a copy of the
                    // second, so the first working set needs no special case.
                    projects = (IProject[]) ArrayUtils.addAll(projects, getWorkingSetProjects(workingSet));
                }
                else if (curr instanceof IAdaptable) {
                    if (projects == null) {
                        projects = new IProject[0];
                    }
                    IResource resource = ((IAdaptable) curr).getAdapter(IResource.class);
                    if ((resource != null) && (resource.isAccessible())) {
                        // Each accessible resource adds its project to a new, longer array; two
                        // files from one project give that project twice.
                        projects = (IProject[]) ArrayUtils.add(projects, resource.getProject());
                    }
                }
            }
        }
        if (projects != null) {
            return projects;
        }
        return new IProject[1];
    }

    private IProject[] getSelectedWorkingSetsScope() {
        IWorkingSet[] workingSets = container.getSelectedWorkingSets();
        IProject[] projects = (IProject[])null;
        for (IWorkingSet workingSet : workingSets) {
            // Projects of all selected working sets are concatenated, including the null slots
            // from getWorkingSetProjects.
            projects = (IProject[]) ArrayUtils.addAll(projects, getWorkingSetProjects(workingSet));
        }

        if (projects != null) {
            return projects;
        }
        return new IProject[1];
    }

    /**
     * The project of each element of the working set, one slot per element. Slots stay null for
     * elements that are not accessible resources, so callers can receive null entries.
     */
    private static IProject[] getWorkingSetProjects(IWorkingSet workingSet) {
        IAdaptable[] elements = workingSet.getElements();
        IProject[] setProjects = new IProject[elements.length];
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] != null) {
                IResource resource = elements[i].getAdapter(IResource.class);
                if ((resource != null) && (resource.isAccessible())) {
                    setProjects[i] = resource.getProject();
                }
            }
        }
        return setProjects;
    }

    private IProject[] getEnclosingProjectScope() {
        String[] enclosingProjectName = container.getSelectedProjectNames();
        if (enclosingProjectName == null) {
            return ResourcesPlugin.getWorkspace().getRoot().getProjects();
        }

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IProject[] projects = new IProject[enclosingProjectName.length];
        // getProject returns a handle for each name whether or not that project exists or is open.
        for (int i = 0; i < enclosingProjectName.length; i++)
            projects[i] = root.getProject(enclosingProjectName[i]);
        return projects;
    }
}
