/*
 * Lets the user pick a zip file holding a unit and a target project, checks both, and unpacks the
 * zip so the next page and the wizard can use its contents. Every edit of the path and every
 * change of project reruns both checks, and each successful source check unpacks the zip into a
 * new temporary directory and reads Unit.properties. Results go into the shared context map under
 * "location", "tempDir", "project", "unitName", "author" and "version", which the summary page and
 * the wizard read later. The page counts as complete only when both checks pass.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.startup.commons.resources.JarHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class WR5ImportUnitWizardPage extends WizardPage {
	/**
	 * Same key the wizard writes on Finish; it is read back here to prefill the path.
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";
	private IStructuredSelection initialSelection;
	private FileFieldEditor fileEditor;
	/**
	 * Latest unpacked copy of the zip; each call to updateSummary replaces it with a fresh
	 * directory.
	 */
	private File tempDir;
	private File unitProperties;
	private TableViewer projectsViewer;
	private Map<String, Object> wizardContext; 
	
	public WR5ImportUnitWizardPage(String pageName,
			IStructuredSelection selection,
			Map<String, Object> wizardContext) {
		super(pageName);
		initialSelection = selection;
		this.wizardContext = wizardContext;
		setTitle("Import CydeRex Unit");
		setDescription("Import the structure of an existing CydeRex unit");
		setPageComplete(false);
		setErrorMessage(null);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
		GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
		dirSelectionArea.setLayoutData(dirSelectionData);

		GridLayout dirSelectionLayout = new GridLayout();
		dirSelectionLayout.numColumns = 3;
		dirSelectionLayout.makeColumnsEqualWidth = false;
		dirSelectionLayout.marginWidth = 0;
		dirSelectionLayout.marginHeight = 0;
		dirSelectionArea.setLayout(dirSelectionLayout);

		fileEditor = new FileFieldEditor("directorySelect",
				"Select the zip file: ", dirSelectionArea);
		// This only filters the browse dialog; a typed path of any name still goes through
		// validateSourceDirectory.
		fileEditor.setFileExtensions(new String[]{"*.zip"});
		fileEditor.getTextControl(dirSelectionArea).addModifyListener(
				new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						// The source is checked first and the project only if that passes, so the
						// error shown belongs to the first failing check; once both pass, the
						// message is cleared.
						setPageComplete(validateSourceDirectory());
						if (isPageComplete()) {
							setPageComplete(validateTargetProject());
						}
						if (isPageComplete()) {
							setErrorMessage(null);
						}
					}
				});

		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Target Project:");

		Table table = new Table(topLevel, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);
		projectsViewer = new TableViewer(table);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 300;
		table.setLayoutData(data);

		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			// Ignores the input object and lists the workspace projects that have the units
			// nature; projects whose hasNature call throws, such as closed ones, are left out
			// without notice.
			public Object[] getElements(Object inputElement) {
				IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
						.getProjects();
				List<IProject> unitProjects = new ArrayList<IProject>();
				for (int i = 0; i < projects.length; i++) {
					try {
						if (projects[i].hasNature("com.cyderex.ide.units.wrunitsnature")) {
							unitProjects.add(projects[i]);
						}
					} catch (CoreException e) {

					}
				}
				return unitProjects.toArray();
			}
		};
		projectsViewer.setContentProvider(contentProvider);
		// The input is only a placeholder that makes the viewer call getElements.
		projectsViewer.setInput(new Object());
		// Preselection happens before the listener below is added, so the project is also put into
		// the context here; otherwise "project" would stay unset until the user clicks in the
		// table.
		if (initialSelection.size() == 1
				&& initialSelection.getFirstElement() instanceof IResource) {
			IResource r = (IResource) initialSelection.getFirstElement();
			IProject project = r.getProject();
			if (project != null) {
				projectsViewer.setSelection(new StructuredSelection(project),
						true);
				wizardContext.put("project", project);
			}
		}
		projectsViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						// Here the project is checked first, the reverse of the path listener, and
						// the context is updated even when a check fails, so "project" can become
						// null.
						setPageComplete(validateTargetProject());
						if (isPageComplete()) {
							setPageComplete(validateSourceDirectory());
						}
						if (isPageComplete()) {
							setErrorMessage(null);
						}
						wizardContext.put("project", getTargetProject());
					}
				});

		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			try {
				// Setting the text also triggers the modify listener above, and updateSummary and
				// both checks then run explicitly; an IOException from a missing or unreadable
				// file is swallowed so the page still opens.
				fileEditor.setStringValue(settings.get(SOURCE_DIR_ID));
				updateSummary();
				setPageComplete(validateSourceDirectory()
						&& validateTargetProject());
			} catch (IOException e) {
			}
		}

		// Messages set by the checks above are cleared so the page opens without an error shown,
		// while the page-complete state keeps its result.
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						topLevel,
						new StringBuilder("com.cyderex.ide.units.").append(
								getClass().getSimpleName()).toString());
	}

	private boolean validateSourceDirectory() {
		String fileName = fileEditor.getStringValue();
		// The location is recorded before any check, so the context holds the typed path even when
		// it is invalid.
		wizardContext.put("location", fileName);
		if (fileName == null) {
			setErrorMessage("The source file is not specified");
			return false;
		}
		File zipFile = new File(fileName);
		if (!zipFile.exists() || !zipFile.isFile()) {
			setErrorMessage("The source file does not exist");
			return false;
		}
		try {
			ZipFile zf = new ZipFile(fileName);
			try {
				ZipEntry unitFile = null;
				// Looks for Unit.xml inside the zip's Units folder and accepts either slash; the
				// loop scans every entry and keeps the last match.
				for (Enumeration<?> e = zf.entries(); e.hasMoreElements();) {
					ZipEntry ze = (ZipEntry) e.nextElement();
					String zeName = ze.toString();
					if (zeName.equals("Units\\Unit.xml")
							|| zeName.equals("Units/Unit.xml")) {
						unitFile = ze;
					}
				}
				if (unitFile == null) {
					setErrorMessage("The source file does not contain a CydeRex unit");
					return false;
				}
				// Unpacking happens only after the descriptor entry is found, and the zip is
				// closed in finally on every path, including the early return.
				updateSummary();
			} finally {
				zf.close();
			}
		} catch (IOException e) {
			setErrorMessage("The source file could not be read");
			return false;
		}
		return true;
	}

	/**
	 * Extracts the whole zip and reads the name, author and version from Unit.properties at the
	 * top of the extracted directory; when that file is absent, values stored earlier stay in the
	 * context.
	 */
	private void updateSummary() throws IOException {
		String zipName = fileEditor.getStringValue();
		wizardContext.put("location", zipName);
		File zip = new File(zipName);

		tempDir = createTempDirectory();
		wizardContext.put("tempDir", tempDir);
		JarHelper.unjarDir(zip, tempDir);
		unitProperties = new File(tempDir, "Unit.properties");

		if (unitProperties.exists()){
			String props = FileUtils.readFileToString(unitProperties);
			// Expects at least three non-empty lines in the fixed order name, author, version,
			// each taking the text after the last '='. For example, "version=1.2.3" gives "1.2.3".
			// Blank lines and line endings of either kind are dropped by split, and fewer than three
			// lines throw an IOException.
			String[] properties = StringUtils.split(props, "\r\n");
			if (properties.length < 3) {
				throw new IOException("Unit.properties is incomplete");
			}
			String unitName = StringUtils.substringAfterLast(properties[0],"=");
			String author = StringUtils.substringAfterLast(properties[1],"=");
			String version = StringUtils.substringAfterLast(properties[2],"=");
			wizardContext.put("version", version);
			wizardContext.put("author", author);
			wizardContext.put("unitName", unitName);
		}
	}

	private File createTempDirectory() throws IOException {
		// createTempFile reserves a unique name, and the file is then swapped for a directory of
		// the same name; deletion on JVM exit is registered so leftover extractions are removed.
		File tempFile = File.createTempFile("wrtmp", null);

		if (!tempFile.getName().startsWith("wrtmp"))
			throw new IOException();
		if (!tempFile.delete())
			throw new IOException();
		if (!tempFile.mkdir())
			throw new IOException();
		FileUtils.forceDeleteOnExit(tempFile);
		return tempFile;
	}

	private boolean validateTargetProject() {
		// An empty selection is the only failure; the project's nature is not checked again here.
		if (getTargetProject() == null) {
			setErrorMessage("The target project is not selected");
			return false;
		}
		return true;
	}

	private IProject getTargetProject() {
		// The table is single-select, so the first element is the only one; with nothing selected
		// this returns null.
		return (IProject) ((IStructuredSelection) projectsViewer.getSelection())
				.getFirstElement();
	}

}
