/*
 * The first page of the export wizard: the user picks a unit type from a tree of workspace unit
 * projects. Choosing a type shows its version and author read-only, stores "unit" and its owning
 * IUnitProject's "project" in the shared wizard map, and completes the page only when
 * UnitTypeConfigurationHelper.checkVersion accepts the version. A Configure link opens
 * ConfigureVersionDialog, which changes version and author and re-checks them. The workbench
 * selection the wizard was opened on can preselect a unit, either by a File's name or through a
 * resource's project.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitModel;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;
import com.cyderex.ide.units.core.UnitTypeConfigurationHelper;
import com.cyderex.ide.units.dialogs.ConfigureVersionDialog;
import com.cyderex.ide.units.ui.viewers.UnitsContentProvider;
import com.cyderex.ide.units.ui.viewers.UnitsLabelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class WR5ExportUnitWizardPage extends WizardPage {
	
	private TreeViewer projectsViewer;
	private Map<String, Object> wizardContext;
	private StringFieldEditor version;
	private StringFieldEditor author;
	private IStructuredSelection initialSelection;
	
	/**
	 * The page starts incomplete; it is completed only once a unit type with an accepted version
	 * is chosen.
	 */
	public WR5ExportUnitWizardPage(String pageName, IStructuredSelection selection, Map<String, Object> wizardContext) {
		super(pageName);
		this.wizardContext = wizardContext;
		initialSelection = selection;
		setPageComplete(false);
		setErrorMessage(null);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout(1, false));
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());
		// Project specification group
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;		
		Label projectLabel = new Label(topLevel, SWT.LEFT);
		projectLabel.setLayoutData(gd);
		projectLabel.setFont(topLevel.getFont());
		projectLabel.setText("Select the unit to export:");
		Tree tree = new Tree(topLevel, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		projectsViewer = new TreeViewer(tree);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200;
		tree.setLayoutData(data);

		projectsViewer.setLabelProvider(new UnitsLabelProvider());
		// The tree input is the unit model, which ExportUnitsContentProvider turns into workspace
		// projects at the top level and their unit types below.
		projectsViewer.setContentProvider(new ExportUnitsContentProvider());
		fillProjectsViewer();
		
		Group summary = new Group(topLevel, SWT.NONE);
		summary.setText("Version");
		GridLayout unitNameLayout = new GridLayout(3, false);
		unitNameLayout.marginWidth = 0;
		unitNameLayout.marginHeight = 0;
		summary.setLayout(unitNameLayout);
		GridData unitNameData = new GridData(GridData.FILL_HORIZONTAL);
		summary.setLayoutData(unitNameData);

		version = new StringFieldEditor("version", "Version: ", summary);
		// Both fields are read-only; they change only through a tree selection or the Configure
		// link.
		version.getTextControl(summary).setEditable(false);
		author = new StringFieldEditor("author", "Author: ", summary);
		author.getTextControl(summary).setEditable(false);
		final Hyperlink link = new Hyperlink(summary, SWT.SINGLE);
		link.setUnderlined(true);
		link.setText("Configure...");
		// The link stays hidden until a unit type is selected, since editVersionConfiguration
		// needs "unit" to be in the map.
		link.setVisible(false);
		HyperlinkSettings linkSettings = new HyperlinkSettings(summary.getDisplay());
		link.setForeground(linkSettings.getActiveForeground());
		link.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				editVersionConfiguration(link.getShell());
			}
		});
		
		// The listener is added before the preselection below so that setSelection there also runs
		// it and fills in the fields.
		projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection)projectsViewer.getSelection();
				Object sel = selection.getFirstElement();
				if (sel instanceof IUnitType) {
					IUnitType unitType = (IUnitType)sel;
					version.setStringValue(unitType.getVersion());
					author.setStringValue(unitType.getAuthor());
					// A rejected version shows an error and blocks Next or Finish, but the unit is
					// still stored so the user can fix it with Configure.
					if (!UnitTypeConfigurationHelper.checkVersion(unitType.getVersion())) {
						setErrorMessage("Invalid or not defined version. " +
								"Please configure the unit version.");
						setPageComplete(false);
					} else {
						setErrorMessage(null);
						setPageComplete(true);
					}
					link.setVisible(true);
					wizardContext.put("unit", unitType);
					// The owning project comes from the content provider's getParent, which
					// returns unitType.getParent(), cast to IUnitProject.
					wizardContext.put("project", ((IUnitProject)((ITreeContentProvider)projectsViewer.getContentProvider()).getParent(unitType)).getProject());
				} else {
					setErrorMessage("Select a unit type.");
					setPageComplete(false);
					version.setStringValue("");
					author.setStringValue("");
					link.setVisible(false);
				}
			}
		});
		// Preselection is tried only for a selection of exactly one element that is a File or an
		// IResource.
		if (initialSelection.size() == 1 && (initialSelection.getFirstElement() instanceof File || initialSelection.getFirstElement() instanceof IResource)) {
			Object selection = initialSelection.getFirstElement();
			if (selection instanceof File) {
				// For a File, the unit type is looked up by the file's name.
				IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(((File)selection).getName(), null);
				if (unitType != null) {
					projectsViewer.setSelection(new StructuredSelection(unitType), true);
					wizardContext.put("unit", unitType);
				}
			} else {
				IResource resource = (IResource)initialSelection.getFirstElement();
				IProject project = resource.getProject();
				try {
					// For a resource, only a project with the units nature is used, and its first
					// unit type is chosen; a CoreException from hasNature leaves nothing
					// preselected.
					if (project.hasNature("com.cyderex.ide.units.wrunitsnature")) {
						IUnitProject unitProject = UnitsPlugin.getUnitModel().getUnitProject(project.getName(), null);
						if (unitProject != null && !unitProject.getUnitTypes().isEmpty()) {
							IUnitType unitType = unitProject.getUnitTypes().get(0);
							projectsViewer.setSelection(new StructuredSelection(unitType), true);
							wizardContext.put("unit", unitType);
							wizardContext.put("project", unitProject.getProject());
						}
					}
				} catch (CoreException e) {}
			}
		}
		// These calls run after any preselection, so the page opens incomplete and with no message
		// until a later selection change or version configuration sets its state again.
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		// The help context id is "com.cyderex.ide.units." followed by this class's simple name.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyderex.ide.units." + getClass().getSimpleName());
	}	

	public void fillProjectsViewer() {
		IUnitModel unitModel = UnitsPlugin.getUnitModel();
		projectsViewer.setInput(unitModel);
	}
	
	/**
	 * Narrows the shared units tree for export: at the root it lists only workspace projects whose
	 * hasChildren is true, and unit types are always leaves.
	 */
	@SuppressWarnings("synthetic-access")
	public static class ExportUnitsContentProvider extends UnitsContentProvider {

		public ExportUnitsContentProvider() {
			super(null);
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IUnitModel) {
				List<IUnitProject> projects = ((IUnitModel) parentElement).getUnitProjects(null);
				List<IUnitProject> children = new ArrayList<IUnitProject>();
				for (IUnitProject project : projects) {
					if (project.isWorkspaceProject() && hasChildren(project)) {
						children.add(project);
					}
				}
				return children.toArray();
			} else if (parentElement instanceof IUnitProject) {
				// Below a project the children come from UnitsContentProvider unchanged.
				return super.getChildren(parentElement);
			} else if (parentElement instanceof IUnitType) {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			} else {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof IUnitModel) {
				return null;
			} else if (element instanceof IUnitProject) {
				return ((IUnitProject) element).getParent();
			} else if (element instanceof IUnitType) {
				return ((IUnitType) element).getParent();
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Opens the version dialog on the unit stored in the map. On OK, the fields are updated and
	 * the page re-validated only when version or author changed: if the fields show "1.0" and "me"
	 * and the dialog returns the same, nothing is touched; if it returns "1.1", the version is
	 * checked again and the fields are refreshed.
	 */
	private void editVersionConfiguration(Shell shell) {
		IUnitType unitType = (IUnitType)wizardContext.get("unit");
		ConfigureVersionDialog dialog = new ConfigureVersionDialog(shell, unitType);
		if (dialog.open() == Window.OK) {
			IUnitType newUnitType = (IUnitType)dialog.getFirstResult();
			String newVersion = newUnitType.getVersion();
			String newAuthor = newUnitType.getAuthor();
			if (!newVersion.equals(version.getStringValue()) || !newAuthor.equals(author.getStringValue())) {
				if (!UnitTypeConfigurationHelper.checkVersion(newUnitType.getVersion())) {
					setErrorMessage("Invalid or not defined version. " +
							"Please configure the unit version.");
					setPageComplete(false);
				} else {
					setErrorMessage(null);
					setPageComplete(true);
				}
				version.setStringValue(newUnitType.getVersion());
				author.setStringValue(newUnitType.getAuthor());
			}
		}
	}

}
