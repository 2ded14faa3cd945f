/*
 * Extends the workbench content provider with two kinds of group node, working sets and
 * OtherWorkingSetGroupNode, whose children are computed when asked for. A working set shows the
 * existing resources its elements adapt to. The other group shows each workspace project not found
 * among the resources of the view's active working sets. Because projects sit under these groups,
 * adding or removing a project refreshes the whole viewer instead of inserting or removing single
 * tree items.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * Content of the MF explorer: the workspace's resources and, when the view shows working sets,
 * the projects of each working set and, under {@link OtherWorkingSetGroupNode}, the projects of
 * none of the view's active working sets.
 */
public class MFExplorerContentProvider extends WorkbenchContentProvider {

	protected final MFExplorerView explorerView;

	/**
	 * The viewer last passed to inputChanged; processDelta needs it for the full refresh.
	 */
	private Viewer viewer;

	public MFExplorerContentProvider(MFExplorerView explorerView) {
		this.explorerView = explorerView;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Stored before super, which sets up the handling of resource deltas, so the viewer is
		// known before a delta can arrive.
		this.viewer = viewer;
		super.inputChanged(viewer, oldInput, newInput);
	}

	/**
	 * The projects stand in groups or working sets, not under the workspace root as the workbench's provider adds
	 * them: a project added or removed refreshes the whole view, which puts it where getChildren does.
	 */
	@Override
	protected void processDelta(IResourceDelta delta) {
		// A delta below the root, or a root delta whose children were only changed, keeps the
		// workbench's step-by-step update.
		if (delta.getResource().getType() != IResource.ROOT
				|| delta.getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.REMOVED).length == 0) {
			super.processDelta(delta);
			return;
		}
		Control control = viewer.getControl();
		if (!control.isDisposed()) {
			// Posted to the UI thread, and the control is checked again inside because it may be
			// disposed before the runnable runs.
			control.getDisplay().asyncExec(() -> {
				if (!control.isDisposed()) {
					viewer.refresh();
				}
			});
		}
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
			// Every resource of every active working set counts as grouped, so a project in any of
			// them is left out here.
			for (IWorkingSet workingSet : explorerView.getActiveWorkingSets()) {
				grouped.addAll(getResources(workingSet));
			}
			List<IProject> others = new ArrayList<IProject>();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				// Projects A, B and C with B in an active working set leave A and C in the other
				// group.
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
			// Builds the full list of children only to count it, so an empty working set shows no
			// expand arrow.
			return getChildren(element).length > 0;
		}
		return super.hasChildren(element);
	}

	private static List<IResource> getResources(IWorkingSet workingSet) {
		List<IResource> resources = new ArrayList<IResource>();
		for (IAdaptable element : Arrays.asList(workingSet.getElements())) {
			IResource resource = element.getAdapter(IResource.class);
			// Elements that adapt to no resource, or whose resource no longer exists, are left
			// out.
			if (resource != null && resource.exists()) {
				resources.add(resource);
			}
		}
		return resources;
	}
}
