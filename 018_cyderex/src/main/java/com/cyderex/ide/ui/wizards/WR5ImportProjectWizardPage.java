/*
 * Wizard page that collects a source folder containing a Model.wr file and a new workspace project
 * name, then schedules an ImportWR5ProjectJob for that folder and name. Modify listeners on both
 * text fields re-run validateSourceDirectory and validateProjectName. Each posts its own error
 * message on failure, and the page is complete only while both succeed. Choosing a valid folder
 * copies its name into the project name field, while typing a name never changes the folder. The
 * folder is stored in the dialog settings under SOURCE_DIR when the import starts and restored the
 * next time the controls are built.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.jobs.ImportWR5ProjectJob;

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
 * The import wizard page allows the user to choose the source and the name of a
 * new project.
 */
public class WR5ImportProjectWizardPage extends WizardPage {

	/**
	 * The identifier for the source directory persistent setting
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR"; //$NON-NLS-1$

	/**
	 * Directory selection control
	 */
	private DirectoryFieldEditor dirEditor;

	/**
	 * Project name control
	 */
	private StringFieldEditor nameEditor;

	/**
	 * Creates the import wizard page with the given name.
	 * 
	 * @param pageName
	 *            The name of the page.
	 * @param selection
	 *            The current workbench selection.
	 */
	public WR5ImportProjectWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName);
		setTitle("Import CydeRex Project"); //$NON-NLS-1$
		setDescription("Import an existing CydeRex project"); //$NON-NLS-1$
		// Keeps Finish disabled until both fields have been validated by the listeners.
		setPageComplete(false);
	}

	/*
	 * (non-javadoc) Method declared on IDialogPage.
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		// The directory editor and the name editor each sit in their own full-width composite.
		Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
		GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		dirSelectionArea.setLayoutData(dirSelectionData);
		GridLayout dirSelectionLayout = new GridLayout();
		dirSelectionLayout.numColumns = 2;
		dirSelectionLayout.makeColumnsEqualWidth = false;
		dirSelectionLayout.marginWidth = 0;
		dirSelectionLayout.marginHeight = 0;
		dirSelectionArea.setLayout(dirSelectionLayout);

		dirEditor = new DirectoryFieldEditor("directorySelect", "Source Project Directory: ", dirSelectionArea); //$NON-NLS-1$ //$NON-NLS-2$
		dirEditor.getTextControl(dirSelectionArea).addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// With renaming on, a valid folder like /data/orders sets the name field to orders
				// before the name check runs; the error is cleared only once both checks pass.
				setPageComplete(validateSourceDirectory(true));
				if (isPageComplete())
					setPageComplete(validateProjectName());
				if (isPageComplete())
					setErrorMessage(null);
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

		nameEditor = new StringFieldEditor("projectName", "Project Name: ", projectNameArea); //$NON-NLS-1$ //$NON-NLS-2$
		nameEditor.getTextControl(projectNameArea).addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The name is checked first and the directory is rechecked without renaming, so
				// the user's typed name is kept.
				setPageComplete(validateProjectName());
				if (isPageComplete())
					setPageComplete(validateSourceDirectory(false));
				if (isPageComplete())
					setErrorMessage(null);
			}
		});

		// Without dialog settings nothing is restored and the page stays incomplete.
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// Setting the saved path also fires the directory listener registered above.
			dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
			// The first name check decides only whether the name is rewritten from the directory.
			// Completion here needs both the directory and the resulting name to pass.
			setPageComplete(validateSourceDirectory(validateProjectName()) && validateProjectName());
		}

		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(topLevel, "com.cyderex.ide.ui.WR5ImportProjectWizardPage"); //$NON-NLS-1$
	}

	/**
	 * Fails with a specific message at the first of: no text, missing path, not a directory, no
	 * regular Model.wr file inside. Only after all pass, and only when updateProjectName is true,
	 * does the folder's name replace the project name.
	 */
	private boolean validateSourceDirectory(boolean updateProjectName) {
		String dirName = dirEditor.getStringValue();
		if (dirName == null) {
			setErrorMessage("The source directory is not specified"); //$NON-NLS-1$
			return false;
		}
		File dir = new File(dirName);
		if (!dir.exists()) {
			setErrorMessage("The source directory does not exist"); //$NON-NLS-1$
			return false;
		}
		if (!dir.isDirectory()) {
			setErrorMessage("The source path does not point to a directory"); //$NON-NLS-1$
			return false;
		}
		File projectFile = new File(dir, "Model.wr");
		if (!projectFile.exists() || !projectFile.isFile()) {
			setErrorMessage("The source directory does not contain a CydeRex project"); //$NON-NLS-1$
			return false;
		}
		if (updateProjectName) {
			nameEditor.setStringValue(dir.getName());
		}
		return true;
	}

	private boolean validateProjectName() {
		String projectName = nameEditor.getStringValue();
		if (projectName != null) {
			// Surrounding spaces are dropped, so a blank name is reported as not specified.
			projectName = projectName.trim();
		}
		if (projectName == null || projectName.equals("")) {
			setErrorMessage("The project name is not specified"); //$NON-NLS-1$
			return false;
		}
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (root.getProject(projectName).exists()) {
			setErrorMessage("A project with the same name already exists"); //$NON-NLS-1$
			return false;
		}
		// Also rejects a name that differs from an existing project only in case, for example
		// Orders against orders.
		if (checkMembers(root.getProjects(), projectName)) {
			setErrorMessage("A project with the same name but with different case already exists. This can cause conflicts."); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * True as soon as one resource's name matches ignoring case; false for a null array or no
	 * match.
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
	 * Runs when the wizard finishes: records the chosen folder for next time and schedules the
	 * import job without waiting for it.
	 */
	public boolean importProject() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(SOURCE_DIR_ID, dirEditor.getStringValue());
		}
		File sourceDir = new File(dirEditor.getStringValue());
		String projectName = nameEditor.getStringValue();

		Job job = new ImportWR5ProjectJob("Importing Project", projectName, sourceDir); //$NON-NLS-1$
		job.schedule();
		// Always true, so the wizard closes once the job is scheduled.
		return true;
	}

}
