/*
 * Configures the shared BPM new-file wizard for business objects by handing the base class "bo",
 * "Default", the standard business object template, labels and a banner image. Creation targets
 * are limited to business modeling projects, and each new file gets a fresh identifier that does
 * not depend on where it is created.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BusinessModelingNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Wizard to create Business Object
 */
public class NewBOWizard extends AbstractNewBPMFileWizard {
    /**
     * Default file template
     */
    public static final String CREATION_STANDARD_TEMPLATE = "Projects/StandardBusinessObject.template";
    
    /**
     * Default constructor
     */
    public NewBOWizard() {
        super("bo", "Default", CREATION_STANDARD_TEMPLATE, "BusinessObjects", "Business Object",
                "Business Object", BPMImages.getDescriptor(BPMImages.Key.ADD_BUSINESS_OBJECT_WIZBAN));
    }

    /* (non-Javadoc)
     * Accepts only business modeling projects.
     */
    @Override
    protected boolean validateFullResourcePath(IPath fullResourcePath) {
        // findMember returns null for a path with no resource, and null fails the instanceof test,
        // so a missing path is rejected.
        IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(fullResourcePath);
        // Only a project itself passes: "/Proj" is accepted if it has the business modeling
        // nature, while a folder such as "/Proj/sub" is rejected.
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
        // The container argument is ignored.
        return BPMHelper.computeUUID();
    }
}
