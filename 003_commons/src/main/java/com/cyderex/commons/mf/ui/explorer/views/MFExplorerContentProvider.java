package com.cyderex.commons.mf.ui.explorer.views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * Content of the MF explorer: the workspace's resources and, when the view shows working sets,
 * the projects of each working set and, under {@link OtherWorkingSetGroupNode}, the projects of
 * none of the view's active working sets.
 */
public class MFExplorerContentProvider extends WorkbenchContentProvider {

	protected final MFExplorerView explorerView;

	public MFExplorerContentProvider(MFExplorerView explorerView) {
		this.explorerView = explorerView;
	}

	/**
	 * Whether the view groups the projects by working set.
	 */
	protected final boolean showWorkingSets() {
		return explorerView.isShowWorkingSets();
	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof IWorkingSet) {
			return getResources((IWorkingSet) element).toArray();
		}
		if (element instanceof OtherWorkingSetGroupNode) {
			Set<IResource> grouped = new HashSet<IResource>();
			for (IWorkingSet workingSet : explorerView.getActiveWorkingSets()) {
				grouped.addAll(getResources(workingSet));
			}
			List<IProject> others = new ArrayList<IProject>();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (!grouped.contains(project)) {
					others.add(project);
				}
			}
			return others.toArray();
		}
		return super.getChildren(element);
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof IWorkingSet || element instanceof OtherWorkingSetGroupNode) {
			return getChildren(element).length > 0;
		}
		return super.hasChildren(element);
	}

	private static List<IResource> getResources(IWorkingSet workingSet) {
		List<IResource> resources = new ArrayList<IResource>();
		for (IAdaptable element : Arrays.asList(workingSet.getElements())) {
			IResource resource = element.getAdapter(IResource.class);
			if (resource != null && resource.exists()) {
				resources.add(resource);
			}
		}
		return resources;
	}
}
