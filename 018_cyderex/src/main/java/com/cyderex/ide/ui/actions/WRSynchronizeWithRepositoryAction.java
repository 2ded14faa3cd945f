package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditorPartListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

/**
 * Action that delegates to the provider synchronize action (CVS or SVN) to do
 * the hard stuff. When the action is run, it first saves the dirty editors of
 * the project model loaded from Model.wr, and synchronizes only if that
 * succeeds.
 */
public class WRSynchronizeWithRepositoryAction extends LazySelectionAction {

	/**
	 * Team delegate built by the last enablement check. It is set back to null whenever that check
	 * fails, so run then does nothing.
	 */
	private IActionDelegate action;

	private IProject project;

	public WRSynchronizeWithRepositoryAction(IWorkbenchPart part) {
		super(part);
		setText("Synchronize with Repository");
		setToolTipText(getText());
	}


	protected boolean calculateEnabled() {
		boolean result = false;
		try {
			// Both fields are reset on every check so run never acts on a project or delegate from
			// an earlier selection.
			project = null;
			action = null;
			result = doCalculateEnabled();
		} catch (Throwable t) {
			// not enabled on error
		} finally {
			if (!result) {
				action = null;
			}
		}
		return result;
	}


	protected boolean doCalculateEnabled() throws Exception {
		List<IMFElement> selectedElements = SelectionHelper.getModelElements(getSelection(), true);
		if (selectedElements == null || selectedElements.isEmpty()) {
			return false;
		}
		// try to find a wr project from the selection
		IMFRootElement rootElement = selectedElements.get(0).getRootElement();
		// Only the first selected element decides the project.
		if (rootElement == null) {
			return false;
		}
		// try to find the file and the underlying project
		project = MFPlugin.getDefault().getFile(rootElement).getProject();
		if (project == null) {
			return false;
		}
		// finally try to create the synchronize action delegate for this project
		action = createSynchronizeAction(project);
		if (action == null) {
			return false;
		}
		// if we actually create the action, let's provide the underlying dirs as selectedResources
		Set<IResource> resources = computeResource(selectedElements, project);
		// The resources are the folders that hold each selected element's file. With none, the
		// delegate is never asked.
		if (resources.isEmpty()) {
			return false;
		}
		// and let the action delegate handle the hard stuff (like when no action should be enabled)
		action.selectionChanged(null, new StructuredSelection(new ArrayList<IResource>(resources)));
		// The delegate first receives the folders as its selection, so the enabled state it
		// reports refers to them.
		return ((IHandler) action).isEnabled();
	}

	/**
	 * Returns the distinct parent folders of existing files. A null list gives an empty set.
	 */
	protected Set<IResource> computeResource(List<IMFElement> selectedElements, IProject project) {
		Set<IResource> resources = new HashSet<IResource>();
		if (selectedElements != null) {
			for (IMFElement mfElement : selectedElements) {
				IFile file = MFPlugin.getDefault().getFileByMainElement(mfElement, false);
				if (file == null || !file.exists()) {
					continue;
				}
				IContainer parent = file.getParent();
				if (parent != null) {
					resources.add(parent);
				}
			}
		}
		return resources;
	}

	public void run() {
		try {
			if (action == null || project == null) {
				return;
			}
			boolean exit = true;
			try {
				// save the dirty editors of the project model before synchronizing
				IMFRootElement rootElement = MFPlugin.getDefault().getModel(project.getFile("Model.wr"));
				// Synchronization goes ahead only if saveDirtyEditors returns true. Any failure
				// while loading Model.wr or saving cancels it.
				exit = !WebProjectEditorPartListener.saveDirtyEditors((IWebProject) rootElement, false);
			} catch (Throwable t) {
				exit = true;
			}
			if (!exit) {
				action.run(null);
			}
		} catch (Throwable t) {
			WRUIStartupPlugin.logException(t, "com.cyderex.ide.ui");
		}
	}

	/**
	 * The CVS and SVN actions are loaded by class name through their bundles, so this class holds
	 * no direct reference to either. Projects under neither provider return null.
	 */
	private static final IActionDelegate createSynchronizeAction(IProject project) throws Exception {
		if (MFPlugin.isCVSProject(project)) {
			Bundle bundle = Platform.getBundle("org.eclipse.team.cvs.ui");
			Class<?> clazz = bundle.loadClass("org.eclipse.team.internal.ccvs.ui.actions.SyncAction");
			return (IActionDelegate) clazz.getConstructor(new Class[] {}).newInstance(new Object[] {});
		} else if (MFPlugin.isSVNProject(project)) {
			Bundle bundle = Platform.getBundle("org.eclipse.team.svn.ui");
			Class<?> clazz = bundle.loadClass("org.eclipse.team.svn.ui.action.local.SynchronizeAction");
			return (IActionDelegate) clazz.getConstructor(new Class[] {}).newInstance(new Object[] {});
		} else {
			return null;
		}
	}
}
