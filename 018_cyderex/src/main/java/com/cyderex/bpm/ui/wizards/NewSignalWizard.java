/*
 * Configures the shared BPM new-file wizard for signals from the standard signal template. Targets
 * are limited to business modeling projects, and each new signal gets a fresh identifier that does
 * not depend on the chosen container.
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
 * Wizard used to create a new Signal
 */
public class NewSignalWizard extends AbstractNewBPMFileWizard {
    /**
     * Default template file
     */
    public static final String CREATION_STANDARD_TEMPLATE = "Projects/StandardSignal.template";
    
    /**
     * Default constructor
     */
    public NewSignalWizard() {
        // Passes "signal", "Default", the template, "Signals", the "Signal" labels and the signal
        // banner image.
        super("signal", "Default", CREATION_STANDARD_TEMPLATE, "Signals", "Signal", "Signal",
                BPMImages.getDescriptor(BPMImages.Key.ADD_SIGNAL_WIZBAN));
    }

    /* (non-Javadoc)
     * Accepts only business modeling projects.
     */
    @Override
    protected boolean validateFullResourcePath(IPath fullResourcePath) {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        // Returns null when nothing exists at the path, and null fails the instanceof test below.
        IResource resource = workspaceRoot.findMember(fullResourcePath);
        // Only a project root can pass, so a folder path like "/Proj/sub" is refused even inside a
        // business modeling project.
        if (resource instanceof IProject) {
            if (BusinessModelingNature.isBusinessModelingProject((IProject) resource)) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.cyderex.bpm.ui.wizards.AbstractNewBPMFileWizard#computeUUID(java.lang.Object)
     */
    @Override
    protected String computeUUID(Object container) {
        // The container argument plays no part in the result.
        return BPMHelper.computeUUID();
    }
}
