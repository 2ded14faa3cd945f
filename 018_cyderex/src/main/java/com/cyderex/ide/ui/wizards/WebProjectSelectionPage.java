/*
 * Wizard page that lists the workspace projects carrying the com.cyderex.ide.wrprojectnature
 * nature and records the single one the user picks. The selection listener keeps the project field
 * in step with the table and marks the page complete only while a project is selected; getProject
 * returns that choice or null. A project passed to the constructor is selected when the controls
 * are built, and double-clicking a row moves to the next page when that is allowed.
 */
package com.cyderex.ide.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The wizard page allows the user to choose the project to export.
 */
public class WebProjectSelectionPage extends WizardPage {

	/**
	 * Projects viewer
	 */
	private TableViewer projectsViewer;

	/**
	 * Project that has been selected by the user or null
	 */
	private IProject project;

	/**
	 * Pre-selected project
	 */
	private final IProject currentProjectFile;

	/**
	 * Creates the export wizard page
	 * 
	 * @param pageName
	 *            the name of the page.
	 * @param currentProjectFile
	 *            preselected project
	 */
	public WebProjectSelectionPage(String pageName, IProject currentProjectFile) {
		super(pageName);
		setDescription("Choose the project to export"); //$NON-NLS-1$
		setPageComplete(false);
		this.currentProjectFile = currentProjectFile;
	}

	/*
	 * (non-javadoc) Method declared on IDialogPage.
	 */
	public void createControl(Composite parent) {
		// Must come before convertWidthInCharsToPixels below, which needs the font metrics this
		// records.
		initializeDialogUnits(parent);

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout(1, true));
		topLevel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the project to export:");

		Table table = new Table(topLevel, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		projectsViewer = new TableViewer(table);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The preferred height is the pixel width of 40 average characters, not a fixed row count.
		data.heightHint = convertWidthInCharsToPixels(40);
		table.setLayoutData(data);
		projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
		projectsViewer.setContentProvider(new ArrayContentProvider());
		// Rows are sorted by their label text, ignoring case.
		projectsViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		projectsViewer.setInput(getWebProjects());
		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				setPageComplete(updateSelectedProject());
			}
		});
		projectsViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// canFlipToNextPage requires the page to be complete and a next page to exist, so
				// the double-click only advances with a project selected.
				if (canFlipToNextPage()) {
					getContainer().showPage(getNextPage());
				}
			}
		});

		if (currentProjectFile != null) {
			// Selecting in code fires the selection listener, which sets project; a preselected
			// project missing from the list cannot be selected, so project stays null.
			projectsViewer.setSelection(new StructuredSelection(currentProjectFile));
		}

		// Runs after the preselection, so the page starts complete only when a project is
		// already recorded.
		setPageComplete(project != null);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(topLevel, "com.cyderex.ide.ui." + getClass().getSimpleName()); //$NON-NLS-1$
	}

	/**
	 * hasNature throws CoreException for a project that is closed or missing; such a project is
	 * skipped and the scan goes on.
	 */
	private List<IProject> getWebProjects() {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		List<IProject> webProjects = new ArrayList<IProject>(projects.length);
		for (IProject project : projects) {
			try {
				if (project.hasNature("com.cyderex.ide.wrprojectnature")) {
					webProjects.add(project);
				}
			} catch (CoreException e) {
				continue;
			}
		}
		return webProjects;
	}

	private boolean updateSelectedProject() {
		// Cleared first so that an empty selection leaves it null; the table is single-selection,
		// so the first element is the only one.
		project = null;
		if (projectsViewer.getSelection() instanceof IStructuredSelection) {
			List<IProject> selectedProjects = ((IStructuredSelection) projectsViewer.getSelection()).toList();
			if (!selectedProjects.isEmpty()) {
				project = selectedProjects.get(0);
			}
		}
		if (project != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null until a project has been selected in the table.
	 */
	public IProject getProject() {
		return project;
	}

}
