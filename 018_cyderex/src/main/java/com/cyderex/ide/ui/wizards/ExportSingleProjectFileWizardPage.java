/*
 * Lets the user pick one workspace project and a target directory for the single-file export. Both
 * are published into the shared wizard context under "project" and "targetPath" for the wizard to
 * read on finish. Each time the page is shown, the table is refilled with open projects that have
 * the CydeRex nature and a Model.wr file, and the project behind the workbench selection is
 * preselected. validatePage runs on table selection changes, on key releases in the path field and
 * after browsing. It marks the page complete only when a project and a non-blank path are both
 * present.
 */
package com.cyderex.ide.ui.wizards;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Wizard page where the user select for export the project and the destination
 * of the project file
 */
public class ExportSingleProjectFileWizardPage extends WizardPage {

	/**
	 * Shared with the wizard; this page reads "selection" and writes "project" and "targetPath".
	 */
	private Map<String, Object> wizardContext;
	private TableViewer projectsViewer;
	private Text targetPathField;
	private Button browseDirectoriesButton;

	/**
	 * Constructor
	 * 
	 * @param pageName
	 *            the name of the page
	 * @param wizardContext
	 *            the wizard context
	 */
	public ExportSingleProjectFileWizardPage(String pageName, Map<String, Object> wizardContext) {
		super(pageName);
		this.wizardContext = wizardContext;
		// Starts incomplete so Finish stays disabled until validatePage accepts both a project and
		// a directory.
		setPageComplete(false);
		setErrorMessage(null);
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// create the top level container for the wizard
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		// create the project list
		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the project to export:");

		// SWT.SINGLE allows one selected row, which matches validatePage reading only the first
		// element.
		Table table = new Table(topLevel, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		projectsViewer = new TableViewer(table);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 300;
		table.setLayoutData(data);
		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				validatePage();
			}
		});

		// create the target path
		Composite targetComp = new Composite(topLevel, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Three columns put the label, the text field and the Browse button on one row.
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = 0;
		targetComp.setLayout(layout);
		targetComp.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		Label targetPathLabel = new Label(targetComp, SWT.NONE);
		targetPathLabel.setText("Target Directory:");
		targetPathField = new Text(targetComp, SWT.BORDER);
		targetPathField.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
		// Key release is used so the field text already includes the typed character when
		// validation reads it.
		targetPathField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				validatePage();
			}
		});
		browseDirectoriesButton = new Button(targetComp, SWT.PUSH);
		browseDirectoriesButton.setText("Browse...");
		setButtonLayoutData(browseDirectoriesButton);
		browseDirectoriesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleLocationDirectoryButtonPressed();
			}
		});

		setPageComplete(false);
		setErrorMessage(null); // should not initially have error message
		setMessage(null);

		setControl(topLevel);
		// The help context id is "com.cyderex.ide.styles." followed by this class's simple name.
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(
						topLevel,
						"com.cyderex.ide.styles."
								+ getClass().getSimpleName());
	}

	/**
	 * Validates the page for do the export operation
	 */
	private void validatePage() {
		// An empty selection yields null from getFirstElement, which leaves the page incomplete.
		IProject project = (IProject) ((IStructuredSelection) projectsViewer.getSelection()).getFirstElement();
		if (project == null) {
			setPageComplete(false);
			return;
		}
		// we have one project selected
		setPageComplete(project != null);
		// The project is stored as soon as one is selected, even while the path is still blank.
		wizardContext.put("project", project);
		String targetPath = targetPathField.getText().trim();
		// The error shows only once a path has been accepted before, so a freshly opened page
		// shows no error. Clearing a previously valid path does show it, while the old
		// "targetPath" entry stays in the context.
		if (StringUtils.isBlank(targetPath)) {
			if (wizardContext.containsKey("targetPath")) {
				setErrorMessage("Select a valid target directory");
			}
			setPageComplete(false);
			return;
		}
		// we have a valid directory
		wizardContext.put("targetPath", targetPath);
		setErrorMessage(null);
		setPageComplete(true);
	}

	/**
	 * Browse for target paths
	 */
	protected void handleLocationDirectoryButtonPressed() {
		DirectoryDialog dialog = new DirectoryDialog(targetPathField.getShell());
		dialog.setMessage("Select the target directory where to export the single project file.");

		// A blank field opens the dialog at the workspace root location, and an existing path
		// opens it there. A path that does not exist leaves the dialog's default start folder.
		String dirName = targetPathField.getText().trim();
		if (StringUtils.isBlank(dirName)) {
			dialog.setFilterPath(IDEWorkbenchPlugin.getPluginWorkspace()
					.getRoot().getLocation().toOSString());
		} else {
			File path = new File(dirName);
			if (path.exists()) {
				dialog.setFilterPath(new Path(dirName).toOSString());
			}
		}

		String selectedDirectory = dialog.open();
		// Cancel returns null and leaves the field as it was, but the page is still revalidated
		// below.
		if (selectedDirectory != null) {
			targetPathField.setText(selectedDirectory);
		}
		validatePage();
	}

	/**
	 * @see org.eclipse.jface.wizard.WizardPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// Refilled on every show, so the list reflects projects created, opened or closed
			// since the last visit.
			fillProjectsViewer();
		}
	}

	/**
	 * Fill the projects viewer with all the CydeRex projects in the current
	 * workspace, but the ones without a model file
	 */
	public void fillProjectsViewer() {
		IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			// The input object is ignored; the list is rebuilt from the workspace projects on each
			// call.
			public Object[] getElements(Object inputElement) {
				IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
						.getProjects();
				List<IProject> projectList = new ArrayList<IProject>();
				for (int i = 0; i < projects.length; i++) {
					try {
						// Keeps only open projects with the CydeRex nature and a Model.wr file.
						// hasNature throws CoreException for closed projects, so they are skipped
						// silently.
						if (projects[i]
								.hasNature("com.cyderex.ide.wrprojectnature")) {
							// getFile only yields a handle, so exists() is what confirms Model.wr
							// is present in the workspace.
							IFile modelFile = projects[i].getFile("Model.wr");
							if (modelFile != null && modelFile.exists()) {
								projectList.add(projects[i]);
							}
						}
					} catch (CoreException ex) {
					}
				}
				return projectList.toArray();
			}
		};

		projectsViewer.setContentProvider(contentProvider);
		// Any fresh object works as input because getElements ignores it; setting it makes the
		// viewer fetch the elements.
		projectsViewer.setInput(new Object());

		// "selection" holds the workbench selection that the wizard's init stored.
		IResource resource = getSingleSelectedResource((IStructuredSelection) wizardContext
				.get("selection"));
		if (resource != null) {
			IProject project = resource.getProject();
			if (project != null) {
				// Setting the selection in code fires the selection listener, so validatePage
				// stores the project at once. The true argument scrolls the row into view.
				projectsViewer.setSelection(new StructuredSelection(project),
						true);
			}
		}

	}

	/**
	 * If the current selection is a single IResource return it, otherwise
	 * return null.
	 */
	private IResource getSingleSelectedResource(IStructuredSelection sel) {
		// Returns null for a missing selection, for several selected items, or for an element that
		// neither is nor adapts to IResource.
		if (sel == null) {
			return null;
		}
		if (sel.size() != 1) {
			return null;
		}

		Object elem = sel.getFirstElement();
		if (elem instanceof IResource) {
			return (IResource) elem;
		}

		if (elem instanceof IAdaptable) {
			elem = ((IAdaptable) elem).getAdapter(IResource.class);
			if (elem instanceof IResource) {
				return (IResource) elem;
			}
		}

		return null;
	}

}
