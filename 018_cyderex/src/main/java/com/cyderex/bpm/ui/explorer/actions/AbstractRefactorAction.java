package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;

import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceAction;

/**
 * A refactoring action aware on
 * {@link BusinessModelingNature BPM projects}.
 * 
 */
public abstract class AbstractRefactorAction extends WorkspaceAction {
	@SuppressWarnings("unchecked")
	private static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate() {
		public boolean evaluate(Object object) {
			if (!(object instanceof IFile)) {
				return false;
			}
			String fileName = StringUtils.defaultString(((IFile) object).getName());
			if (!fileName.endsWith(".bpm") && !fileName.endsWith(".bo")) {
				return false;
			}
			return true;
		}
	};
	private final IShellProvider shellProvider;
	private IPath newPath;
	private String[] modelProviderIds;

	/**
	 * Builds a new {@link AbstractRefactorAction} instance.
	 * 
	 * @param shellProvider shell provider
	 * @param text a label for this {@link Action}
	 */
	protected AbstractRefactorAction(IShellProvider shellProvider, String text) {
		super(shellProvider, text);
		// The tooltip repeats the label passed to the constructor.
		setToolTipText(getText());
		this.shellProvider = shellProvider;
	}
	
	/**
	 * New path holder.
	 * 
	 * @param newPath
	 */
	protected final void setNewPath(IPath newPath) {
		this.newPath = newPath;
	}

	/**
	 * New path holder.
	 * 
	 * @return path
	 */
	protected final IPath getNewPath() {
		return newPath;
	}

	/**
	 * Model providers IDs
	 * 
	 * @return a string array
	 */
	public String[] getModelProviderIds() {
		return modelProviderIds;
	}

	/**
	 * Defines model providers IDs
	 * 
	 * @param modelProviderIds
	 */
	public void setModelProviderIds(String[] modelProviderIds) {
		this.modelProviderIds = modelProviderIds;
	}

	/**
	 * Returns the selected {@link IResource} inside a valid
	 * {@link BusinessModelingNature BPM project}.
	 * 
	 * @return a valid {@link IResource} or <code>null</code> if the selection
	 *         contains some fails criteria.
	 */
	protected IResource getBusinessModelingResource() {
		List resources = getSelectedResources();
		// Exactly one selected resource is required. An empty or multiple selection yields null,
		// as does a project that is missing, closed or without the BPM nature.
		if (resources.size() == 1) {
			IResource resource = (IResource) resources.get(0);
			IProject project = resource.getProject();
			if (project != null && project.exists() && project.isOpen()
					&& BusinessModelingNature.isBusinessModelingProject(project))
				return resource;
			else
				return null;
		} else
			return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.actions.WorkspaceAction#updateSelection(org.eclipse.jface
	 * .viewers.IStructuredSelection)
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		// Multi-selection is rejected before asking the superclass. The action is enabled only for
		// one existing BPM resource.
		if (selection.size() > 1) {
			return false;
		}
		if (!super.updateSelection(selection))
			return false;
		IResource currentResource = getBusinessModelingResource();
		if (currentResource == null || !currentResource.exists())
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.actions.WorkspaceAction#run()
	 */
	public final void run() {
		// The resource is resolved again at run time rather than reused from updateSelection.
		IResource resource = getBusinessModelingResource();
		if (resource == null)
			return;
		// Check dirty files
		if (!MFEditorHelper.saveDirtyEditors(null, true, DIRTY_EDITOR_EVALUATOR))
			return;
		// Run the refactor and get the new path
		runRefactor(resource);
		// Check
		if (getNewPath() == null) {
			// runRefactor signals a cancelled or invalid choice by leaving the new path null, and
			// the workspace operation is then skipped.
			return;
		}
		// Run !
		super.run();
	}

	/**
	 * Run the refactoring operations on the selected resource.
	 * 
	 * @param resource
	 */
	protected abstract void runRefactor(IResource resource);
	
	/**
	 * Get the current refactor dialog shell
	 */
	protected final Shell getRefactorActionShell() {
		// The shell is taken from the provider on each call.
		return shellProvider.getShell();
	}
}
