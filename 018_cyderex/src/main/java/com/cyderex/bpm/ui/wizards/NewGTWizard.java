/*
 * Configures the shared BPM new-file wizard for global tasks from the standard global task
 * template. It accepts only business modeling projects as targets and gives each new file an
 * identifier that does not depend on the chosen container.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BusinessModelingNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Wizard to create a global task
 */
public class NewGTWizard extends AbstractNewBPMFileWizard {

	/**
	 * Default template file
	 */
	public static final String CREATION_STANDARD_TEMPLATE = "Projects/StandardGlobalTask.template";

	/**
	 * Creates the wizard
	 */
	public NewGTWizard() {
		super("gt", "Default", CREATION_STANDARD_TEMPLATE, "GlobalTasks", "Global Task",
				"Global Task", BPMImages.getDescriptor(BPMImages.Key.ADD_GLOBAL_TASK_WIZBAN));
	}

	/**
	 * Accepts only business modeling projects.
	 */
	@Override
	protected boolean validateFullResourcePath(IPath fullResourcePath) {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		// A path that names nothing gives null here, which fails the instanceof test below, so it
		// is rejected.
		IResource resource = workspaceRoot.findMember(fullResourcePath);
		// Folders and files inside a project are rejected as well; only a project root with the
		// business modeling nature passes.
		if (resource instanceof IProject) {
			if (BusinessModelingNature.isBusinessModelingProject((IProject) resource)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see com.cyderex.bpm.ui.wizards.AbstractNewBPMFileWizard#computeUUID(java.lang.Object)
	 */
	@Override
	protected String computeUUID(Object container) {
		// The container is not used.
		return BPMHelper.computeUUID();
	}
}
