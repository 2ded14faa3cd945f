package com.cyderex.ide.ui.explorer.views;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerFilter;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.units.core.IUnitProject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkingSet;

/**
 * A filter for the explorer.
 */
public final class WRExplorerFilter extends MFExplorerFilter {

	/**
	 * Constructs the filter for the specified explorer.
	 * 
	 * @param explorerView
	 *            The explorer view
	 */
	public WRExplorerFilter(WRExplorerView explorerView) {
		super(explorerView);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.explorer.views.MFExplorerFilter#select(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// filter out open non-CydeRex projects from list
		if (element instanceof IProject
				&& ((parentElement instanceof IWorkspaceRoot)
						|| (parentElement instanceof IWorkingSet) || (parentElement instanceof OtherWorkingSetGroupNode))) {
			IProject project = (IProject) element;

			// always show all projects if not filtered 
			if (((WRExplorerView) getExplorerView()).isShowAllProjects()) { 

				return true;
			
			} else {
				//show all cyderex projects
				//show all closed projects (that may be web ratio projects as well or others )
				if (WRExplorerHelper.isCydeRexProject(project) || !project.isOpen())
					return true;
				// else do not show
				return false;
			}
		} else if (element instanceof IWorkingSet) {
			if (((WRExplorerView) getExplorerView()).isShowAllProjects()) { 
				try {
					// Empty working sets are hidden. A NumberFormatException raised while reading
					// the elements shows the set anyway.
					if (((IWorkingSet) element).getElements().length > 0) {
						return true;
					} else {
						return false;
					}
				} catch (NumberFormatException ex) {
					return true;
				}
			} else {
				// In the filtered view a working set is shown only if it holds at least one
				// CydeRex project.
				return !WRExplorerHelper.getCydeRexProjects(
					(IWorkingSet) element).isEmpty();
			}
		}

		// filter out resources
		if (element instanceof IResource) {
			// Names starting with a dot are hidden in every project.
			if (((IResource) element).getName().startsWith("."))
				return false;
			if (element instanceof IFolder) {
				return select((IFolder) element);
			} else if (element instanceof IFile) {
				return select((IFile) element);
			}
			return true;
		} else if (element instanceof IUnitProject) {
			// Workspace unit and style projects already appear as IProject, so only external ones
			// pass.
			return !((IUnitProject)element).isWorkspaceProject();
		} else if (element instanceof IStyleProject) {
			return !((IStyleProject)element).isWorkspaceProject();
		}
		return true;
	}

	private boolean select(IFolder folder) {
		if (WRExplorerHelper.isUnitsProject(folder.getProject())) {
			// The match is on the exact project-relative path, so only top-level bin, META-INF and
			// src are hidden. Nested folders with these names stay visible.
			String path = folder.getProjectRelativePath().toString();
			if (!path.equals("bin") && !path.equals("META-INF")
					&& !path.equals("src"))
				return true;
			return false;
		} else if (WRExplorerHelper.isStyleProject(folder.getProject())) {
			String path = folder.getProjectRelativePath().toString();
			return !path.equals("META-INF");
		}
		return true;
	}

	private boolean select(IFile file) {
		if (WRExplorerHelper.isUnitsProject(file.getProject())) {
			// Only the top-level descriptor files are hidden.
			String path = file.getProjectRelativePath().toString();
			if (!path.equals("plugin.xml") && !path.equals("build.properties"))
				return true;
			return false;
		} else if (WRExplorerHelper.isStyleProject(file.getProject())) {
			String path = file.getProjectRelativePath().toString();
			return !path.equals("plugin.xml");
		}
		return true;
	}

}
