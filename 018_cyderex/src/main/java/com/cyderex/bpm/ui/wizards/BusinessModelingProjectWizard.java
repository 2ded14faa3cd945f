/*
 * Creates new BPM projects. The base wizard is given the business modeling nature, and this class
 * adds the BPM builder to the project description. Once the project exists, it creates the
 * BusinessObjects, Processes and Signals folders. The import wizard also calls
 * ensureSubFolderExists statically to get the Processes folder.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.BPMImages;
import com.cyderex.bpm.ui.resources.BPMBuilder;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * BPM Project Wizard
 * 
 * 
 */
public class BusinessModelingProjectWizard extends AbstractNewProjectWizard {

    /**
     * Nature ids applied to every project this wizard creates; the project import page checks for
     * the same id.
     */
    public static final String[] BUSINESS_MODELING_PROJECT_NATURES = new String[] { "com.cyderex.bpm.businessmodelingnature" };

    public BusinessModelingProjectWizard() throws CoreException {
        super("BPM Project", BPMImages.getDescriptor(BPMImages.Key.ADD_BUSINESS_MODELING_PROJECT_WIZBAN),
              BUSINESS_MODELING_PROJECT_NATURES, true);
    }
    
    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard#configureProjectDescription(org.eclipse.core.resources.IProjectDescription)
     */
    @Override
    protected void configureProjectDescription(IProjectDescription description) {
        BPMBuilder.addBuilder(description);
    }

    @Override
    protected void fillNewProject(IProject projectHandle,
            IProgressMonitor monitor) throws CoreException {
        ensureSubFolderExists(projectHandle, "BusinessObjects", true);
        ensureSubFolderExists(projectHandle, "Processes", true);
        ensureSubFolderExists(projectHandle, "Signals", true);
    }

    /**
     * Returns the project itself when the name resolves to it, otherwise the folder handle. The
     * folder is created when ensureExists is set and it is missing; with ensureExists false the
     * handle may point to nothing. A failing create is thrown as CoreException.
     */
    public static final IContainer ensureSubFolderExists(
            IProject businessModelingProject, String folderName, boolean ensureExists)
            throws CoreException {
        // The folder name may resolve to the project itself
        if (businessModelingProject.findMember(folderName) == businessModelingProject)
            return businessModelingProject;

        IFolder depFolder = businessModelingProject.getFolder(new Path(folderName));
        
        if (ensureExists && !depFolder.exists())
            depFolder.create(true, true, null);

        return depFolder;
    }

}
