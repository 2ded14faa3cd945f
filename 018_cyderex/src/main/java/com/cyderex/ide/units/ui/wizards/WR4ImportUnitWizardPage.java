/*
 * A wizard page that collects a source unit directory, a unit name and a target project, then runs
 * the import. The three validators each set an error message and return false on failure. Every
 * listener chains them starting with the field that changed, stops at the first failure, and
 * clears the error only when all three pass. A valid directory also fills the name from its
 * descriptor. importUnit remembers the directory, creates the folders and then imports the
 * configuration inside one workspace operation, reports errors, and finally opens the new
 * Unit.xml.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class WR4ImportUnitWizardPage extends WizardPage {

	/**
	 * The dialog-settings key under which the last used source directory is stored.
	 */
	private static final String SOURCE_DIR_ID = "SOURCE_DIR";

	/**
	 * The workbench selection, used only to preselect the project of a single selected resource.
	 */
	private IStructuredSelection initialSelection;

	private DirectoryFieldEditor dirEditor;

	private StringFieldEditor nameEditor;

	/**
	 * Lists only workspace projects that carry the units nature.
	 */
	private TableViewer projectsViewer;

	public WR4ImportUnitWizardPage(String pageName,
			IStructuredSelection selection) {
		super(pageName);
		initialSelection = selection;
		setTitle("Import CydeRex 4.x Unit");
		setDescription("Import the structure of an existing CydeRex 4.x unit");
		// The page stays incomplete until all three validators pass.
		setPageComplete(false);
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
		
		// The editor fills the three grid columns with a label, a text field and a browse button.
		dirEditor = new DirectoryFieldEditor("directorySelect",
				"Source Unit Directory: ",	dirSelectionArea);
		dirEditor.getTextControl(dirSelectionArea).addModifyListener(
				new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						// Passing true lets a valid directory overwrite the unit name with the
						// descriptor's tag-name.
						setPageComplete(validateSourceDirectory(true));
						if (isPageComplete()) {
							try {
								// If the Units folder cannot be listed, the page stays complete as
								// the directory check left it.
								setPageComplete(validateUnitName());
							} catch (CoreException e1) {
								// Ignored
							}
						}
						if (isPageComplete()) {
							setPageComplete(validateTargetProject());
						}
						if (isPageComplete()) {
							// On failure the failing validator's message remains visible.
							setErrorMessage(null);
						}
					}
				});
		
		Composite unitNameArea = new Composite(topLevel, SWT.NONE);
		GridData unitNameData = new GridData(GridData.FILL_HORIZONTAL);
		unitNameArea.setLayoutData(unitNameData);
		GridLayout unitNameLayout = new GridLayout();
		unitNameLayout.numColumns = 3;
		unitNameLayout.makeColumnsEqualWidth = false;
		unitNameLayout.marginWidth = 0;
		unitNameLayout.marginHeight = 0;
		unitNameArea.setLayout(unitNameLayout);
		
		nameEditor = new StringFieldEditor("unitName", "Unit Name: ", unitNameArea);
		nameEditor.getTextControl(unitNameArea).addModifyListener(
				new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						try {
							setPageComplete(validateUnitName());
						} catch (CoreException e1) {
							// Ignored
						}
						if (isPageComplete()) {
							// Passing false keeps a name typed by the user from being replaced
							// with the descriptor's name.
							setPageComplete(validateSourceDirectory(false));
						}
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
		
		// SWT.SINGLE allows at most one selected project, matching getTargetProject's use of the
		// first element.
		Table table= new Table(topLevel, SWT.BORDER |  SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
		projectsViewer= new TableViewer(table);
		GridData data= new GridData(GridData.FILL_BOTH | GridData.GRAB_VERTICAL);
		data.heightHint = 300;
        table.setLayoutData(data);
		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
			public void dispose() {
			}
		
			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			}
		
			// The input object is ignored and the workspace is queried on every refresh. hasNature
			// throws for projects it cannot inspect, such as closed ones, and those are left out.
			public Object[] getElements(Object inputElement) {
				IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
				List<IProject> unitProjects = new ArrayList<IProject>();
				for (int i = 0; i < projects.length; i++) {
					try {
						if (projects[i].hasNature("com.cyderex.ide.units.wrunitsnature"))
							unitProjects.add(projects[i]);
					} catch (CoreException e) {
						// Do nothing, the project is skipped
					}
				}
				return unitProjects.toArray();
			}
		};
		projectsViewer.setContentProvider(contentProvider);
		// A placeholder input, needed only so the viewer asks the content provider for elements.
		projectsViewer.setInput(new Object());
		
		// The preselection is made before the selection listener is added, so it does not trigger
		// validation by itself.
		if (initialSelection.size() == 1 && initialSelection.getFirstElement() instanceof IResource) {
			IResource resource = (IResource)initialSelection.getFirstElement();
			IProject project = resource.getProject();
			if (project != null) {
				projectsViewer.setSelection(new StructuredSelection(project), true);
			}
		}
		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				setPageComplete(validateTargetProject());
				if (isPageComplete()) {
					setPageComplete(validateSourceDirectory(false));
				}
				if (isPageComplete()) {
					try {
						setPageComplete(validateUnitName());
					} catch (CoreException e) {
						// Ignored
					}
				}
				if (isPageComplete()) {
					setErrorMessage(null);
				}
			}
		});

		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// get returns null when no directory has been stored yet.
			dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
			try {
				// validateUnitName runs first, and its result decides whether the directory check
				// refreshes the name. For example, with an empty name it returns false, so the
				// directory is checked without touching the name, and the page stays incomplete.
				setPageComplete(validateSourceDirectory(validateUnitName()) && validateTargetProject());
			} catch (CoreException e1) {
				// Ignored
			}
		}
		// Messages left by the initial validation are cleared, so the page opens without showing
		// an error even when it is incomplete.
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, "com.cyderex.ide.units." + getClass().getSimpleName());
	}

	/**
	 * Checks run in order: a value is present, the path exists, it is a directory, and
	 * base/descriptor.xml is a file. When updateUnitName is true, a non-blank tag-name replaces
	 * the name. Parse errors keep the current name and still count as valid.
	 */
	private boolean validateSourceDirectory(boolean updateUnitName) {
		String dirName = dirEditor.getStringValue();
		if (dirName == null) {
			setErrorMessage("The source directory is not specified");
			return false;
		} else {
			File dir = new File(dirName);
			if (!dir.exists()) {
				setErrorMessage("The source directory does not exist");
				return false;
			} else if (!dir.isDirectory()) {
				setErrorMessage("The source path does not point to a directory");
				return false;
			}
			File descrFile= new File(dir, "base"+IOUtils.DIR_SEPARATOR+"descriptor.xml");
			if (!descrFile.exists() || !descrFile.isFile()) {
				setErrorMessage("The source directory does not contain a CydeRex 4.x unit");
				return false;
			}
			if (updateUnitName) {
				try {
					String unitName= WR4ImportUnitHelper.getUnitName(dir);
					if (unitName != null && !unitName.trim().equals("")) {
						nameEditor.setStringValue(unitName);
					}
				} catch (DocumentException e) {
					// Do nothing, the current name is kept
				} catch (IOException e) {
					// Do nothing, the current name is kept
				}
			}
		}
		return true;
	}

	/**
	 * The name is trimmed, and only the space character is rejected. When a project is selected,
	 * an exact Units/<name> folder fails the check. So does a case-insensitive match among the
	 * members of Units: for example, "MyUnit" is rejected when "myunit" exists. A CoreException
	 * from members() propagates to the caller.
	 */
	private boolean validateUnitName() throws CoreException {
		String unitName = nameEditor.getStringValue();
		if (unitName != null) {
			unitName= unitName.trim();
		}
		if (unitName == null || unitName.equals("")) {
			setErrorMessage("The unit name is not specified");
			return false;
		} else if (unitName.indexOf(' ') >= 0) {
			setErrorMessage("The unit name cannot contain white space");
			return false;
		}
		IProject targetProject= getTargetProject();
		if (targetProject != null) {
			IProject wsTargetProject= ResourcesPlugin.getWorkspace().getRoot().getProject(targetProject.getName());
			if (wsTargetProject != null) {
				if (wsTargetProject.getFolder("Units/"+unitName).exists()) {
					setErrorMessage("A unit with the same name already exists");
					return false;
				}
				IFolder unitsFolder= wsTargetProject.getFolder("Units");
				if (unitsFolder.exists() && checkMembers(unitsFolder.members(), unitName)) {
					setErrorMessage("A unit with the same name but with different case already exists. This can cause conflicts.");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true if any member name equals name ignoring case; a null array gives false.
	 */
	private boolean checkMembers(IResource[] members, String name) {
		if (members == null)
			return false;
		for (IResource member : members) {
			if (member.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private boolean validateTargetProject() {
		if (getTargetProject() == null) {
			setErrorMessage("The target project is not selected");
			return false;
		}
		
		return true;
	}
	
	private IProject getTargetProject() {
		// Returns null when nothing is selected. The cast holds because the content provider
		// supplies only IProject elements.
		return (IProject) ((IStructuredSelection)projectsViewer.getSelection()).getFirstElement();
	}

	public boolean importUnit() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// The directory is stored before the import runs, so it is remembered even if the
			// import fails.
			settings.put(SOURCE_DIR_ID, dirEditor.getStringValue());
		}
		final File sourceDir= new File(dirEditor.getStringValue());
		final String unitName= nameEditor.getStringValue();
		final IProject targetProject= getTargetProject();
		// WorkspaceModifyOperation runs execute inside a workspace operation, so resource change
		// notifications from both steps are batched.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation(null) {
			protected void execute(IProgressMonitor monitor) throws CoreException {
				try {
					// 2000 work units are split evenly: 1000 for creating folders and 1000 for
					// importing the configuration.
					monitor.beginTask("Importing", 2000);
					WR4ImportUnitHelper.createUnitFolderHierarchy(unitName, targetProject);
					monitor.worked(1000);
					WR4ImportUnitHelper.importUnitConfiguration(sourceDir, unitName, targetProject);
					monitor.worked(1000);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// fork=true runs the operation off the UI thread, and cancelable=true lets the user
			// cancel, which surfaces as InterruptedException.
			getContainer().run(true, true, op);
		} catch (InterruptedException e1) {
			return false;
		} catch (InvocationTargetException e1) {
			// CoreExceptions from the helper are shown with their status details, and any other
			// exception is shown by its message only.
			if (e1.getTargetException() instanceof CoreException) {
				ExceptionDialog.openException(getShell(), "Import problems", "Unable to import the unit", e1.getTargetException());
			} else {
				MessageDialog.openError(getContainer().getShell(), "Import problems",
						NLS.bind("Internal error: {0}", e1.getTargetException().getMessage()));
			}
			return false;
		}
		
		// Unit.xml is opened only after a successful run, and openFile queues the work on the UI
		// thread.
		final IFile file = targetProject.getFile(new Path("Units/"+unitName+"/Unit.xml"));
		WR4ImportUnitHelper.openFile(file, getControl().getDisplay());

		return true;
	}


}
