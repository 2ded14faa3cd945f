/*
 * Lets the user pick a directory holding an existing components project and a workspace name for
 * it, then hands both to an import job. The two text fields share one validation path: each edit
 * checks the field that changed first and the other field second, so the error shown is the first
 * rule that fails, and it is cleared only when both fields pass. A valid directory also copies its
 * last path segment into the name field. The chosen directory is kept in the dialog settings under
 * SOURCE_DIR_ID, written by importProject and read back when the controls are built, so the next
 * import starts from it.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.units.ui.jobs.ImportWR5UnitsProjectJob;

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

/**
 * Wizard page to import an existing components project.
 */
public class WR5ImportUnitsProjectWizardPage extends WizardPage {
  /**
   * Dialog-settings key for the last imported source directory.
   */
  private static final String SOURCE_DIR_ID = "SOURCE_DIR";
  private DirectoryFieldEditor dirEditor;
  private StringFieldEditor nameEditor;

  /**
   * Creates the wizard page.
   * 
   * @param pageName
   * @param selection
   */
  public WR5ImportUnitsProjectWizardPage(String pageName, IStructuredSelection selection) {
    super(pageName);
    setTitle("Import CydeRex Components Project");
    setDescription("Import an existing CydeRex Components Project");
    setPageComplete(false);
  }



  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets
   * .Composite)
   */
  public void createControl(Composite parent) {
    initializeDialogUnits(parent);

    Composite topLevel = new Composite(parent, SWT.NONE);
    topLevel.setLayout(new GridLayout());
    topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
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

    dirEditor =
        new DirectoryFieldEditor("directorySelect", "Source Components Project Directory: ",
            dirSelectionArea);
    // Passing true makes a valid directory overwrite the name field with the directory's own name.
    dirEditor.getTextControl(dirSelectionArea).addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        setPageComplete(validateSourceDirectory(true));
        // The name is checked only after the directory passes, so a directory error is not
        // replaced by a name error.
        if (isPageComplete())
          setPageComplete(validateProjectName());
        if (isPageComplete()) {
          // Each failing check sets its own error message, so the message is cleared only here,
          // once both fields pass.
          setErrorMessage(null);
        }
      }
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

    nameEditor =
        new StringFieldEditor("projectName", "Components Project Name: ", projectNameArea);//$NON-NLS-1$ //$NON-NLS-2$
    // Passes false so that a name the user types is never overwritten by the directory's name.
    nameEditor.getTextControl(projectNameArea).addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        setPageComplete(validateProjectName());
        if (isPageComplete())
          setPageComplete(validateSourceDirectory(false));
        if (isPageComplete()) {
          setErrorMessage(null);
        }
      }
    });

    IDialogSettings settings = getDialogSettings();
    if (settings != null) {
      // Restores the directory used in the last import.
      dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
      // The directory's name is copied into the name field only when the current name already
      // validates. Completion needs both the directory and the resulting name to pass.
      setPageComplete(validateSourceDirectory(validateProjectName()) && validateProjectName());
    }
    setMessage(null);
    setControl(topLevel);

    PlatformUI
        .getWorkbench()
        .getHelpSystem()
        .setHelp(topLevel,
            "com.cyderex.ide.units.WR5ImportUnitsProjectWizardPage"); //$NON-NLS-1$    
  }



  /**
   * Runs the directory checks in order (not null, exists, is a directory, has the units nature)
   * and stops at the first failure with its own message. Only when all of them pass and
   * updateProjectName is true does the name field take the directory's name; for example,
   * "/work/shop" gives "shop".
   */
  private boolean validateSourceDirectory(boolean updateProjectName) {
    String dirName = dirEditor.getStringValue();
    if (dirName == null) {
      setErrorMessage("The source directory is not specified");
      return false;
    }

    File dir = new File(dirName);
    if (!dir.exists()) {
      setErrorMessage("The source directory does not exist");
      return false;
    }
    if (!dir.isDirectory()) {
      setErrorMessage("The source path does not point to a directory");
      return false;
    }
    // The directory counts as a components project only when the nature ids that MFPlugin reads
    // from it include the units nature.
    if (!MFPlugin.getNatures(dir).contains("com.cyderex.ide.units.wrunitsnature")) {
      setErrorMessage("The source directory does not contain a components project");
      return false;
    }

    if (updateProjectName) {
      nameEditor.setStringValue(dir.getName());
    }

    return true;
  }



  /**
   * The name is trimmed before checking, so "  " counts as empty. An exact match is caught by
   * getProject(...).exists(). checkMembers then also rejects a name that differs only in case, for
   * example "Shop" when "shop" exists.
   */
  private boolean validateProjectName() {
    String projectName = nameEditor.getStringValue();
    if (projectName != null) {
      projectName = projectName.trim();
    }
    if ((projectName == null) || projectName.equals("")) { //$NON-NLS-1$
      setErrorMessage("The components project name is not specified");
      return false;
    }
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    if (root.getProject(projectName).exists()) {
      setErrorMessage("A components project with the same name already exists");
      return false;
    }
    if (this.checkMembers(root.getProjects(), projectName)) {
      setErrorMessage("A components project with the same name but with different case already exists. This can cause conflicts.");
      return false;
    }

    return true;
  }



  /**
   * Returns true as soon as any member's name equals name ignoring case; a null array yields
   * false.
   */
  private boolean checkMembers(IResource[] members, String name) {
    if (members == null) {
      return false;
    }
    for (IResource member : members) {
      if (member.getName().equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }



  /**
   * Saves the source directory for the next run, then schedules ImportWR5UnitsProjectJob with that
   * directory and the name field's text as typed. Scheduling runs the job in the background, so
   * the true returned here means only that the job was started, not that the import succeeded.
   */
  public boolean importProject() {
    IDialogSettings settings = getDialogSettings();
    if (settings != null) {
      settings.put(SOURCE_DIR_ID, dirEditor.getStringValue());
    }
    File sourceDir = new File(dirEditor.getStringValue());
    String projectName = nameEditor.getStringValue();

    Job job =
        new ImportWR5UnitsProjectJob("Importing Components Project", projectName, sourceDir);
    job.schedule();

    return true;
  }
}
