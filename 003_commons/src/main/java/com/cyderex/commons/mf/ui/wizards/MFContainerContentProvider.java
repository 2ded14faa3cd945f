/*
 * Feeds a tree viewer with the workspace's projects and, below each accessible container, its
 * sub-containers; files are never returned. getElements, getChildren and hasChildren all go
 * through getChildren, and a workspace input gives the top level.
 */
package com.cyderex.commons.mf.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The containers of the workspace as a tree: the workspace gives its projects (closed ones only
 * when asked), a container gives its sub-folders. Wizards subclass it to narrow the choice.
 */
public class MFContainerContentProvider implements ITreeContentProvider {

	/**
	 * True by default; with false, closed projects are dropped from the workspace level.
	 */
	private boolean showClosedProjects = true;

	public void showClosedProjects(boolean show) {
		showClosedProjects = show;
	}

	public Object[] getChildren(Object element) {
		if (element instanceof IWorkspace) {
			List<IProject> projects = new ArrayList<IProject>();
			for (IProject project : ((IWorkspace) element).getRoot().getProjects()) {
				if (showClosedProjects || project.isOpen()) {
					projects.add(project);
				}
			}
			return projects.toArray();
		}
		// A closed project is not accessible, so it shows with no children.
		if (element instanceof IContainer && ((IContainer) element).isAccessible()) {
			try {
				List<IContainer> children = new ArrayList<IContainer>();
				for (IResource member : ((IContainer) element).members()) {
					if (member instanceof IContainer) {
						children.add((IContainer) member);
					}
				}
				return children.toArray();
			} catch (CoreException e) {
				// an unreadable container shows as empty
			}
		}
		// Any other element, including a file, has no children.
		return new Object[0];
	}

	public Object[] getElements(Object element) {
		return getChildren(element);
	}

	public Object getParent(Object element) {
		return element instanceof IResource ? ((IResource) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		// Builds the full child list each time, just to test that it is not empty.
		return getChildren(element).length > 0;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
