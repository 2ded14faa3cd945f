/*
 * Opens or closes the projects of the working sets in the selection; the two static factories
 * build the opening and the closing instance. getProjects collects the distinct existing projects
 * whose open state differs from this action's. updateSelection enables the action only when that
 * list is non-empty, and run passes the same list to a workspace operation run in the window with
 * progress. A workspace listener added in the constructor re-checks enablement after every
 * resource change, so dispose must be called to remove it.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Opens, or closes, all the projects of the selected working sets; enabled while one of them
 * has a project to open, or to close.
 */
public final class MFExplorerOpenCloseWorkingSetAction extends SelectionListenerAction {

	private final IWorkbenchSite site;

	/**
	 * True for the open action, false for the close action; fixed for each instance.
	 */
	private final boolean open;

	/** Refreshes the enablement when projects are opened or closed elsewhere. */
	private final IResourceChangeListener projectListener = new IResourceChangeListener() {
		public void resourceChanged(IResourceChangeEvent event) {
			// Resource events may arrive on a non-UI thread, so the refresh is posted to the UI
			// thread with asyncExec.
			Display display = site.getShell().getDisplay();
			if (!display.isDisposed()) {
				display.asyncExec(new Runnable() {
					public void run() {
						// Giving the action its current selection again runs updateSelection, and
						// so getProjects, against the projects' new open states.
						selectionChanged(getStructuredSelection());
					}
				});
			}
		}
	};

	private MFExplorerOpenCloseWorkingSetAction(IWorkbenchSite site, boolean open) {
		super(open ? "&Open Projects" : "&Close Projects");
		this.site = site;
		this.open = open;
		// Registered by every instance; only POST_CHANGE events, sent after the workspace has
		// changed, reach it.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(projectListener, IResourceChangeEvent.POST_CHANGE);
	}

	/**
	 * Must be called once the action is no longer used, or the workspace keeps the listener, and
	 * through it the action.
	 */
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectListener);
	}

	public static MFExplorerOpenCloseWorkingSetAction createOpenAction(IWorkbenchSite site) {
		return new MFExplorerOpenCloseWorkingSetAction(site, true);
	}

	public static MFExplorerOpenCloseWorkingSetAction createCloseAction(IWorkbenchSite site) {
		return new MFExplorerOpenCloseWorkingSetAction(site, false);
	}

	/**
	 * The projects of the selected working sets that this action changes.
	 */
	private List<IProject> getProjects() {
		List<IProject> projects = new ArrayList<IProject>();
		for (Object element : getStructuredSelection().toList()) {
			if (element instanceof IWorkingSet) {
				for (IAdaptable adaptable : ((IWorkingSet) element).getElements()) {
					IProject project = adaptable.getAdapter(IProject.class);
					// Skips projects already in the wanted state, and duplicates that come from
					// several selected working sets: a closed project in two selected sets appears
					// once in the open action's list and not at all in the close action's.
					if (project != null && project.exists() && project.isOpen() != open && !projects.contains(project)) {
						projects.add(project);
					}
				}
			}
		}
		return projects;
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return super.updateSelection(selection) && !getProjects().isEmpty();
	}

	@Override
	public void run() {
		// Taken once, before the operation, so the background run works on a fixed list even if
		// the selection changes meanwhile.
		final List<IProject> projects = getProjects();
		WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				// One unit of work per project; split(1) gives each open or close its share and
				// checks for cancellation.
				SubMonitor progress = SubMonitor.convert(monitor, getText(), projects.size());
				for (IProject project : projects) {
					if (open) {
						project.open(progress.split(1));
					} else {
						project.close(progress.split(1));
					}
				}
			}
		};
		try {
			// fork true runs the operation off the UI thread; cancelable true lets the user stop
			// it between projects.
			site.getWorkbenchWindow().run(true, true, operation);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// For a CoreException, its status is shown in an error dialog titled with the action's
			// text.
			if (cause instanceof CoreException) {
				ErrorDialog.openError(site.getShell(), getText(), null, ((CoreException) cause).getStatus());
			}
		} catch (InterruptedException e) {
			// cancelled: the projects done so far stay changed
		}
	}
}
