/*
 * Configures the shared BPM new-file wizard for a roles file and adds a public entry point that
 * creates a given file from the default template without the wizard pages. Only business modeling
 * projects are accepted as targets. A creation failure is shown in an error dialog and also
 * rethrown to the caller.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

public class NewRolesWizard extends AbstractNewBPMFileWizard {
    /**
     * Default file template
     */
    public static final String CREATION_STANDARD_TEMPLATE = "Projects/StandardRoles.template";

    /**
     * Default constructor
     */
    public NewRolesWizard() {
        // Splits "Roles.rl" at its last dot, passing "rl" and then "Roles"; "." is passed where
        // the other wizards pass a folder name.
        super(StringUtils.substringAfterLast("Roles.rl", "."), StringUtils.substringBeforeLast("Roles.rl", "."),
                CREATION_STANDARD_TEMPLATE, ".", "Roles", "Roles", BPMImages.getDescriptor(BPMImages.Key.ADD_ROLES_WIZBAN));
    }

    /* (non-Javadoc)
     * Accepts only business modeling projects.
     */
    @Override
    protected boolean validateFullResourcePath(IPath fullResourcePath) {
        IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(fullResourcePath);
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
    
    /**
     * Creates the given file from the default template, reporting any failure in a dialog.
     */
    public final void createNewFile(IFile targetFile) throws Throwable {
        File defaultFile = null;
        try {
            // defaultTemplateFile and fileTypeName are inherited fields set through the
            // constructor above.
            defaultFile = getDefaultTemplateFile(defaultTemplateFile);
            // Assert throws an AssertionFailedException on null, which the catch below reports
            // like any other failure.
            Assert.isNotNull(defaultFile);
            // Delegates to the inherited four-argument overload, using the wizard's own container.
            IFile newFile = createNewFile(targetFile, defaultFile, getContainer(), fileTypeName);
            // Checks that the overload returned a file that now exists in the workspace.
            Assert.isTrue(newFile != null && newFile.exists());
        } catch (Throwable e) {
            // Every Throwable, including the assertion failures above, is first shown to the user
            // in a dialog.
            ExceptionDialog.openException(MFUIPlugin.getActiveWorkbenchShell(), "Creation Problems",
                    "Unable to create a new " + fileTypeName, e);
            // Rethrowing keeps the failure visible to the caller after the dialog.
            throw e;
        }
    }
}
