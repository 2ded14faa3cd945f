/*
 * Adds an Eclipse search dialog page that finds BPM diagram files, meaning files with the
 * extension "bpm", in the scope the user picked, and starts a background BPM search over them. The
 * constructor creates a BPMSearchComposite and passes it an anonymous callback, which reads the
 * container field each time it is called. That field is only set later by setContainer, so the
 * callback must not be used before then. performAction opens the search result view, runs a
 * SearchQuery built from the composite's pattern data, and saves the dialog settings only if that
 * worked. Each scope method gathers top-level resources into a set and passes them to
 * findBPMDiagrams, which walks their trees.
 */
package com.cyderex.bpm.ui.search;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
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

public class SearchPage extends DialogPage implements ISearchPage {

	private ISearchPageContainer container;
	private BPMSearchComposite bpmSearchComposite;

	public SearchPage() {

		// The callback reads the container field when it is called, not when it is created, so it
		// sees the container that setContainer sets after construction.
		BPMSearchComposite.IBPMSearchPage bpmSearchPage = new BPMSearchComposite.IBPMSearchPage() {

			@Override
			public ISearchPageContainer getContainer() {
				return container;
			}

			@Override
			public IFile[] getSearchScope() {
				// Turns the dialog's scope choice into a file array. Any value not listed here,
				// including WORKSPACE_SCOPE, searches every project in the workspace.
				switch (container.getSelectedScope()) {
				case ISearchPageContainer.SELECTION_SCOPE:
					return getSelectedResourcesScope();
				case ISearchPageContainer.WORKING_SET_SCOPE:
					return getSelectedWorkingSetsScope();
				case ISearchPageContainer.SELECTED_PROJECTS_SCOPE:
					return getEnclosingProjectScope();
				case ISearchPageContainer.WORKSPACE_SCOPE:
				default:
					return getWorkspaceScope();
				}
			}

			@Override
			public int getSelectedTab() {
				// Always reports the first tab.
				return 0;
			}

		};

		bpmSearchComposite = new BPMSearchComposite(SearchPage.class.getName(), bpmSearchPage, false);
	}

	@Override
	public boolean performAction() {
		try {
			// The view is activated first so that getSearchResultView returns a live view for the
			// query to report into.
			NewSearchUI.activateSearchResultView();
			ISearchResultViewPart view = NewSearchUI.getSearchResultView();
			NewSearchUI.runQueryInBackground(new SearchQuery(bpmSearchComposite.getSearchPatternData()), view);
		} catch (Throwable e) {
			MessageDialog.openError(getShell(), "ERROR", "ERROR");
			return false;
		}
		// Settings are saved only after the query has been scheduled.
		bpmSearchComposite.storeSettings();
		return true;
	}

	@Override
	public void setContainer(ISearchPageContainer container) {
		this.container = container;
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = bpmSearchComposite.createComposite(parent);
		setControl(comp);
	}

	/**
	 * This method is static, so other code, such as the reference search factory in
	 * SearchPatternData, can get the workspace scope without a page instance.
	 */
	public static final IFile[] getWorkspaceScope() {
		return findBPMDiagrams(ResourcesPlugin.getWorkspace().getRoot().getProjects());
	}

	/**
	 * Working set elements are adapted to resources. Nulls, elements that don't adapt and
	 * inaccessible resources are dropped. The HashSet drops a resource that appears in more than
	 * one set.
	 */
	private IFile[] getSelectedWorkingSetsScope() {
		IWorkingSet[] workingSets = container.getSelectedWorkingSets();
		Set<IResource> resources = new HashSet<IResource>();
		for (IWorkingSet workingSet : workingSets) {
			for (IAdaptable element : workingSet.getElements()) {
				if (element != null) {
					IResource resource = element.getAdapter(IResource.class);
					if (resource != null && resource.isAccessible()) {
						resources.add(resource);
					}
				}
			}
		}
		return findBPMDiagrams(resources.toArray(new IResource[resources.size()]));
	}

	/**
	 * A null list of names falls back to every workspace project. getProject returns a handle even
	 * for a name with no project behind it, and findBPMDiagrams skips that handle because it is
	 * not accessible.
	 */
	private IFile[] getEnclosingProjectScope() {
		String[] enclosingProjectNames = container.getSelectedProjectNames();
		IProject[] projects;
		if (enclosingProjectNames != null) {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			projects = new IProject[enclosingProjectNames.length];
			for (int i = 0; i < enclosingProjectNames.length; i++) {
				projects[i] = root.getProject(enclosingProjectNames[i]);
			}
		} else {
			projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		}
		return findBPMDiagrams(projects);
	}

	/**
	 * A selection that is not structured, or is empty, yields an empty array, not the workspace.
	 */
	private IFile[] getSelectedResourcesScope() {
		ISelection sel = container.getSelection();
		Set<IResource> resources = new HashSet<IResource>();
		if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
			for (Iterator<?> iter = ((IStructuredSelection) sel).iterator(); iter.hasNext();) {
				Object curr = iter.next();
				if (curr instanceof IWorkingSet) {
					IWorkingSet workingSet = (IWorkingSet) curr;
					// An aggregate working set with no elements is taken to mean every project in
					// the workspace.
					if (workingSet.isAggregateWorkingSet() && workingSet.isEmpty()) {
						for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
							resources.add(project);
						}
					} else {
						for (IAdaptable element : workingSet.getElements()) {
							if (element != null) {
								IResource resource = element.getAdapter(IResource.class);
								if (resource != null && resource.isAccessible()) {
									resources.add(resource);
								}
							}
						}
					}
				} else if (curr instanceof IAdaptable) {
					IResource resource = ((IAdaptable) curr).getAdapter(IResource.class);
					if (resource != null && resource.isAccessible()) {
						resources.add(resource);
					}
				}
			}
		}
		return findBPMDiagrams(resources.toArray(new IResource[resources.size()]));
	}

	/**
	 * Walks the subtree of each accessible top resource and collects every file whose extension
	 * equals "bpm" exactly; case matters, so "BPM" is missed. A CoreException on one top resource
	 * is logged and the remaining ones are still searched. A null array gives an empty result, and
	 * the HashSet makes the order of the result unspecified.
	 */
	private static final IFile[] findBPMDiagrams(IResource[] topResources) {
		final Set<IFile> result = new HashSet<IFile>();
		if (topResources != null) {
			for (IResource topResource : topResources) {
				if (topResource.isAccessible()) {
					try {
						topResource.accept(new IResourceVisitor() {
							@Override
							public boolean visit(IResource resource) throws CoreException {
								if (resource != null && resource instanceof IFile) {
									IFile file = (IFile) resource;
									if ("bpm".equals(file.getFileExtension())) {
										result.add(file);
										// A matched file returns false, which stops descent below
										// it. Every other resource returns true, so folders and
										// projects are searched further.
										return false;
									}
								}
								return true;
							}
						});
					} catch (CoreException e) {
						WRUIStartupPlugin.logException(e, "Error finding search scope", "com.cyderex.bpm.ui");
					}
				}
			}
		}
		return result.toArray(new IFile[result.size()]);
	}

}
