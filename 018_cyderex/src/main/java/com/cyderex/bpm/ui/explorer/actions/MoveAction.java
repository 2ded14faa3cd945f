/*
 * Moves an existing business object file from its BPM project into the BusinessObjects folder of
 * another BPM project that the user picks. runRefactor warns that undo is unavailable and offers
 * the other BPM projects sorted by name, leaving out those that already hold a business object
 * with the same name. It then stores the target path, and the inherited run and createOperation
 * perform the move.
 */
package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.bpm.ui.wizards.BusinessModelingProjectWizard;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Menu item to move a business object for a business modeling
 * project to another
 * 
 */
public class MoveAction extends AbstractRefactorRenameAction {

	protected MoveAction(IShellProvider shellProvider) {
		super(shellProvider, "Move...");
	}

	@Override
	protected IResource getBusinessModelingResource() {
		IResource resource = super.getBusinessModelingResource();
		// Narrows the inherited check to existing business object files; anything else disables
		// the action and makes run stop early.
		if (resource != null && BOHelper.isExistingBOFile(resource))
			return resource;
		else
			return null;
	}

	@Override
	protected void runRefactor(IResource resource) {
		// Check no undoable operation
		if (!notifyWarningNoUndableOperation())
			return;
		// Top level path for bo
		IPath oldPath = resource.getFullPath();
		IPath newPath = null;
		// Build the list of projects
		Set<IProject> projectSet = BusinessModelingNature.getBusinessModelingProjects();
		// Current project should be removed
		projectSet.remove(resource.getProject());
		// Sort
		List<IProject> projects = new ArrayList<IProject>(projectSet);
		// Case-insensitive order by project name, so alpha, Beta and gamma sort in that order.
		Collections.sort(projects, new Comparator<IProject>() {

			public int compare(IProject o1, IProject o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
		// Check
		Iterator<IProject> i = projects.iterator();
		while (i.hasNext()) {
			IProject prj = i.next();
			// Drops projects that already hold BusinessObjects/<same name>, e.g.
			// BusinessObjects/Customer.bo, so the chosen target never collides with an existing
			// file.
			IResource member = prj.findMember(new StringBuilder("BusinessObjects").append('/').append(resource.getName()).toString());
			if (member != null)
				i.remove();
		}
		// Dialog
		ListSelectionDialog selDialog = new ListSelectionDialog(getRefactorActionShell(), projects, true);
		selDialog.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		selDialog.setTitle(getOperationLabel());
		selDialog.setDescription("BPM Project Selection");
		if (selDialog.open() == Window.OK) {
			// Get
			IProject choosenProject = (IProject)selDialog.getFirstResult();
			if (choosenProject != null) {
				try {
					// Ensures the chosen project's BusinessObjects folder through the wizard
					// helper; a CoreException is logged and leaves newPath null.
					IContainer folder = BusinessModelingProjectWizard.ensureSubFolderExists(choosenProject, "BusinessObjects", true);
					newPath = folder.getFullPath().append(resource.getName());
				} catch (CoreException e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				}
			}
		}
		// Check if different
		if (newPath == null || newPath.equals(oldPath)) {
			return;
		}
		// Set
		setNewPath(newPath);
	}
	
	@Override
	protected String getOperationMessage() {
		return "Moving:";
	}

	@Override
	protected final String getProblemsMessage() {
		return "Problems occurred moving the selected resource";
	}

	@Override
	protected final String getProblemsTitle() {
		return "Move Problems";
	}

	@Override
	protected String getOperationLabel() {
		return "Move Resource";
	}

}
