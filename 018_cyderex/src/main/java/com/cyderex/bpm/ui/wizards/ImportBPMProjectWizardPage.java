/*
 * Page for bringing an existing BPM project directory into the workspace. The user picks a source
 * directory and a project name, and each edit revalidates both fields. A valid directory must
 * carry the business modeling nature according to MFPlugin, and choosing one fills the name field
 * with the directory's own name. The name must not match any workspace project, ignoring case.
 * importProject schedules an ImportBPMProjectJob with both values and saves the directory in
 * dialog settings, which createControl restores.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.jobs.ImportBPMProjectJob;
import com.cyderex.commons.mf.MFPlugin;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class ImportBPMProjectWizardPage extends WizardPage {

    /**
     * Dialog settings key for the last source directory, written by importProject and read in
     * createControl.
     */
    private static final String SOURCE_DIR_ID = "SOURCE_DIR";
    private DirectoryFieldEditor dirEditor;
    private StringFieldEditor nameEditor;

    /**
     * Constructor.
     */
    public ImportBPMProjectWizardPage(String pageName,
            IStructuredSelection selection) {
        super(pageName);
        setTitle("Import BPM Project");
        setDescription("Import an existing BPM project");
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        this.initializeDialogUnits(parent);

        Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout());
        topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
                | GridData.HORIZONTAL_ALIGN_FILL));
        topLevel.setFont(parent.getFont());

        Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
        GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
        dirSelectionArea.setLayoutData(dirSelectionData);

        GridLayout dirSelectionLayout = new GridLayout();
        dirSelectionLayout.numColumns = 2;
        dirSelectionLayout.makeColumnsEqualWidth = false;
        dirSelectionLayout.marginWidth = 0;
        dirSelectionLayout.marginHeight = 0;
        dirSelectionArea.setLayout(dirSelectionLayout);

        dirEditor = new DirectoryFieldEditor("directorySelect",
                "Source Project Directory: ", dirSelectionArea);
        // Validates the directory first with name update on, so a valid pick overwrites the name
        // field. Setting the name fires the name listener below as well.
        dirEditor.getTextControl(dirSelectionArea).addModifyListener(
                new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        ImportBPMProjectWizardPage.this.setPageComplete(validateSourceDirectory(true));

                        if (ImportBPMProjectWizardPage.this.isPageComplete())
                            ImportBPMProjectWizardPage.this.setPageComplete(validateProjectName());

                        if (ImportBPMProjectWizardPage.this.isPageComplete())
                            ImportBPMProjectWizardPage.this.setErrorMessage(null);
                    };
                });

        Composite projectNameArea = new Composite(topLevel, SWT.NONE);
        GridData projectNameData = new GridData(GridData.FILL_HORIZONTAL);
        projectNameArea.setLayoutData(projectNameData);

        GridLayout projectNameLayout = new GridLayout();
        projectNameLayout.numColumns = 2;
        projectNameLayout.makeColumnsEqualWidth = false;
        projectNameLayout.marginWidth = 0;
        projectNameLayout.marginHeight = 0;
        projectNameArea.setLayout(projectNameLayout);

        nameEditor = new StringFieldEditor("projectName", "Project Name: ",
                projectNameArea);
        // Checks the name first, then the directory with name update off, so the name being typed
        // is not replaced by the directory's name.
        nameEditor.getTextControl(projectNameArea).addModifyListener(
                new ModifyListener() {
                    @Override
                    public void modifyText(ModifyEvent e) {
                        ImportBPMProjectWizardPage.this.setPageComplete(validateProjectName());

                        if (ImportBPMProjectWizardPage.this.isPageComplete())
                            ImportBPMProjectWizardPage.this.setPageComplete(validateSourceDirectory(false));

                        if (ImportBPMProjectWizardPage.this.isPageComplete())
                            ImportBPMProjectWizardPage.this.setErrorMessage(null);
                    };
                });

        // Restoring the saved directory fires the directory listener, and then both fields are
        // rechecked, so a valid saved directory with a free name opens complete.
        IDialogSettings settings = this.getDialogSettings();
        if (settings != null) {
            dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
            this.setPageComplete(validateSourceDirectory(true) && validateProjectName());
        }

        // Only the info message is cleared; an error from the restore-time check stays visible.
        this.setMessage(null);
        this.setControl(topLevel);

        PlatformUI
                .getWorkbench()
                .getHelpSystem()
                .setHelp(topLevel,
                        "com.cyderex.bpm.ui.ImportBPMProjectWizardPage");
    }

    /**
     * Checks in order: null path, missing path, not a directory, then the nature. Each failure
     * sets its own message and returns false. For example, a valid "/data/Orders" with
     * updateProjectName set fills the name with "Orders".
     */
    private boolean validateSourceDirectory(boolean updateProjectName) {
        String dirName = dirEditor.getStringValue();
        if (dirName == null) {
            this.setErrorMessage("The source directory is not specified");
            return false;
        } else {
            File dir = new File(dirName);
            if (!dir.exists()) {
                this.setErrorMessage("The source directory does not exist");
                return false;
            } else if (!dir.isDirectory()) {
                this.setErrorMessage("The source path does not point to a directory");
                return false;
            } else {
                if (!MFPlugin.getNatures(dir).contains("com.cyderex.bpm.businessmodelingnature")) {
                    this.setErrorMessage("The source directory does not contain a BPM project");
                    return false;
                } else if (updateProjectName)
                    nameEditor.setStringValue(dir.getName());
            }
        }

        return true;
    }

    private boolean validateProjectName() {
        String projectName = nameEditor.getStringValue();
        // Trimmed, so a blank name counts as unspecified.
        if (projectName != null)
            projectName = projectName.trim();

        if (projectName == null || projectName.equals("")) {
            this.setErrorMessage("The project name is not specified");
            return false;
        }

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

        if (root.getProject(projectName).exists()) {
            this.setErrorMessage("A project with the same name already exists");
            return false;
        }

        // Catches a match that differs only in case, e.g. "orders" when "Orders" exists, which the
        // exact exists check above misses.
        if (checkMembers(root.getProjects(), projectName)) {
            this.setErrorMessage("A project with the same name but with different case already exists. This can cause conflicts.");
            return false;
        }

        return true;
    }

    /**
     * True when any member's name equals name ignoring case; a null array means no match.
     */
    private boolean checkMembers(IResource[] members, String name) {
        if (members == null)
            return false;

        for (IResource member : members) {
            if (member.getName().equalsIgnoreCase(name))
                return true;
        }

        return false;
    }

    /**
     * Saves the directory for next time, then schedules the import as a background job and returns
     * true at once. The wizard therefore closes before the import runs, and its outcome is left to
     * the job.
     */
    public boolean importProject() {
        IDialogSettings settings = this.getDialogSettings();
        if (settings != null) {
            settings.put(SOURCE_DIR_ID, dirEditor.getStringValue());
        }

        File sourceDir = new File(dirEditor.getStringValue());
        String projectName = nameEditor.getStringValue();

        Job job = new ImportBPMProjectJob("Importing Project",
                projectName, sourceDir);
        job.schedule();

        return true;
    }

}
