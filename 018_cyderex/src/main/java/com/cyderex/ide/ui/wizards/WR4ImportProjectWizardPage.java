/*
 * Wizard page that collects a source folder holding an SDSProject.xml file and a new workspace
 * project name, then reads the model version from that file and schedules an ImportWR4ProjectJob.
 * Modify listeners on both text fields re-run validateSourceDirectory and validateProjectName.
 * Each check posts its own error text on failure, and the page is complete only while both pass.
 * Editing the directory rewrites the name field with the folder's own name, while editing the name
 * leaves the directory alone. The chosen directory is stored in the dialog settings under
 * SOURCE_DIR by importProject and read back when the controls are built, so createControl must run
 * before importProject.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.ide.ui.jobs.ImportWR4ProjectJob;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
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
public class WR4ImportProjectWizardPage extends WizardPage {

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
	public WR4ImportProjectWizardPage(String pageName, IStructuredSelection selection) {
		super(pageName);
		setTitle("Import CydeRex 4.x Project"); //$NON-NLS-1$
		setDescription("Import an existing CydeRex 4.x project"); //$NON-NLS-1$
		// Finish stays disabled until the listeners below see both a valid directory and a valid
		// name.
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

		// Each field editor gets its own full-width composite, so the directory row and the name
		// row are laid out separately.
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
				// Directory edits validate with renaming on, so a valid folder such as /work/shop
				// fills the name field with shop before the name is checked. The second check runs
				// only if the first passed, and the error is cleared only when both pass, so the
				// first failing check's message stays shown.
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
				// Name edits check the name first, then the directory with renaming off, so the
				// text the user is typing is never overwritten by the folder name.
				setPageComplete(validateProjectName());
				if (isPageComplete())
					setPageComplete(validateSourceDirectory(false));
				if (isPageComplete())
					setErrorMessage(null);
			}
		});

		// Null when the page has no dialog settings; the directory field then starts empty and the
		// page stays incomplete.
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// Restores the directory saved by the last importProject; setting the text also fires
			// the directory listener above.
			dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
			// The first name check decides only whether the name is rewritten from the directory.
			// Completion here needs both the directory and the resulting name to pass.
			setPageComplete(validateSourceDirectory(validateProjectName()) && validateProjectName());
		}

		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(topLevel, "com.cyderex.ide.ui.WR4ImportProjectWizardPage"); //$NON-NLS-1$
	}

	/**
	 * Checks in order that the field has text, that the path exists, that it is a directory and
	 * that it holds a regular file named SDSProject.xml, posting a specific error at the first
	 * failure. The name field is replaced by the folder's name only when every check passes and
	 * updateProjectName is true.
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
		File projectFile = new File(dir, "SDSProject.xml");
		if (!projectFile.exists() || !projectFile.isFile()) {
			setErrorMessage("The source directory does not contain a CydeRex 4.x project"); //$NON-NLS-1$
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
			// Trimming first means a name made only of spaces counts as unspecified.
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
		// A case-only clash, such as SHOP typed while Shop exists, is refused as well, because
		// checkMembers compares names ignoring case.
		if (checkMembers(root.getProjects(), projectName)) {
			setErrorMessage("A project with the same name but with different case already exists. This can cause conflicts."); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/**
	 * Returns true at the first resource whose name equals name ignoring case; a null array yields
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
	 * Called from the wizard's performFinish. Saves the directory for the next run, then scans
	 * SDSProject.xml for the model version and starts the import job only for a version the job
	 * supports.
	 */
	public boolean importProject() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(SOURCE_DIR_ID, dirEditor.getStringValue());
		}
		File sourceDir = new File(dirEditor.getStringValue());
		String projectName = nameEditor.getStringValue();

		LineIterator it = null;
		String version = null;
		try {
			File extSDSProjectFile = new File(sourceDir, "SDSProject.xml");
			// Reads the file lazily as UTF-8, one line at a time, so the scan can stop without
			// reading the rest.
			it = FileUtils.lineIterator(extSDSProjectFile, "UTF-8");

			boolean readWebML = false;
			while (it.hasNext()) {
				String line = it.nextLine();

				// Reaching a <Structure line ends the search, so a version attribute after it is
				// never used.
				if (line.indexOf("<Structure") >= 0) {
					break;
				}

				// The |= keeps the flag set once a <WebML line has been seen, so the version may
				// also come from a later line before <Structure.
				readWebML |= line.indexOf("<WebML") >= 0;
				if (readWebML) {
					String temp = line;
					// Takes the text after the last occurrence of version, then the text between
					// the next pair of double quotes: a line <WebML version="4.2.1"> gives
					// ="4.2.1"> and then 4.2.1. When this is blank or missing, version stays null
					// and the loop moves to the next line.
					temp = StringUtils.substringAfterLast(temp, "version");
					temp = StringUtils.substringBetween(temp, "\"");
					if (!StringUtils.isBlank(temp)) {
						version = temp;
						break;
					}
				}
			}
		} catch (Throwable e) {
			// the version stays unknown and the import is refused below
		} finally {
			// Closes the file whether the scan ended, broke early or failed.
			LineIterator.closeQuietly(it);
		}

		// Only versions in the job's list of available versions are imported; an unknown or
		// unlisted version gets the error dialog instead.
		if (version != null && ImportWR4ProjectJob.getAvailableVersions().contains(version)) {
			Job job = new ImportWR4ProjectJob("Importing Project", projectName, sourceDir);
			job.schedule();
		} else {
			MessageDialog.openError(
					Workbenches.getActiveShell(),
					"Import Error",
					"Unable to perform the import.\n"
							+ "The project version ("
							+ version
							+ ") is too old: projects having version lower than 3.0.16 cannot be imported");
		}
		// Returns true on both paths, so the wizard closes even when the import was refused; the
		// scheduled job does the work in the background.
		return true;
	}

}
