/*
 * First step of unit creation: the user selects one workspace project that has the units nature
 * and types a unit name. The table is preselected with the project of the single resource found
 * under "selection" in the shared wizardContext. validate() runs on every table selection and
 * every name edit. Once the name is well formed and not taken in either the unit model or the
 * project's Units folder, it stores "unitName" and "project" in the context for the next page. The
 * listeners drop any CoreException from validation, which leaves completion as it was.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.fieldassist.FieldAssistColors;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Wizard page to choose the target project for the new unit.
 */
public class WizardUnitTargetPage extends WizardPage {
  private Text nameEditor;
  private TableViewer projectsViewer;
  private Map<String, Object> wizardContext;

  /**
   * Constructor.
   * 
   * @param pageName
   * @param wizardContext
   */
  public WizardUnitTargetPage(String pageName, Map<String, Object> wizardContext) {
    super(pageName);
    this.wizardContext = wizardContext;
    setTitle("Location");
    setDescription("Choose where to create a new custom unit.");
    setPageComplete(false);
  }



  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
   */
  public void createControl(Composite parent) {
    initializeDialogUnits(parent);

    Composite topLevel = new Composite(parent, SWT.NONE);
    topLevel.setLayout(new GridLayout());
    topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
    topLevel.setFont(parent.getFont());

    Label projectLabel = new Label(topLevel, SWT.LEFT);
    projectLabel.setFont(topLevel.getFont());
    projectLabel.setText("Select the target project:");
    Table table = new Table(topLevel, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
    projectsViewer = new TableViewer(table);
    GridData data = new GridData(GridData.FILL_BOTH);
    data.heightHint = 300;
    table.setLayoutData(data);
    projectsViewer.setLabelProvider(new WorkbenchLabelProvider());
    // A CoreException from validate is dropped here, and the page's completion is left unchanged.
    projectsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        try {
          setPageComplete(validate());
        } catch (CoreException e) {
        }
      }
    });
    
    Composite nameArea = new Composite(topLevel, SWT.NONE);
    GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
    nameArea.setLayoutData(nameData);
    GridLayout templateName = new GridLayout(2, false);
    nameArea.setLayout(templateName);
    final Label label = new Label(nameArea, SWT.LEFT);
    label.setFont(parent.getFont());
    label.setText("Unit Name:");
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    nameEditor = new Text(nameArea, SWT.BORDER);
    nameEditor.setLayoutData(gd);
    nameEditor.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        try {
          setPageComplete(validate());
        } catch (CoreException e1) {
        }
      }
    });
    nameEditor.setBackground(FieldAssistColors.getRequiredFieldBackgroundColor(nameEditor));

    // Filling runs last because preselecting a project fires the selection listener, whose
    // validate reads nameEditor.
    fillProjectsViewer();

    setErrorMessage(null);
    setMessage(null);
    setControl(topLevel);
    PlatformUI.getWorkbench().getHelpSystem()
        .setHelp(topLevel, "com.cyderex.ide.units." + this.getClass().getSimpleName()); //$NON-NLS-1$    
  }



  /**
   * The content provider ignores its input and, each time it is asked, lists the workspace
   * projects that have the units nature. The dummy Object input only makes the viewer query it.
   * Projects for which hasNature throws, such as closed ones, are left out.
   */
  public void fillProjectsViewer() {
    IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
      public void dispose() {
      }
      
      public void inputChanged(Viewer viewer, Object oldInput,
          Object newInput) {
      }
      
      public Object[] getElements(Object inputElement) {
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        List<IProject> projectList = new ArrayList<IProject>();
        for (int i = 0; i < projects.length; i++) {
          try {
            if (projects[i].hasNature("com.cyderex.ide.units.wrunitsnature")) {
              projectList.add(projects[i]);
            }
            
          } catch (CoreException e) {
          }
        }      
        return projectList.toArray();
      }
    };
    projectsViewer.setContentProvider(contentProvider);
    projectsViewer.setInput(new Object());
    // Preselects the project of the workbench resource in the context when exactly one is
    // selected; passing true scrolls it into view.
    IResource resource = this.getSingleSelectedResource((IStructuredSelection) this.wizardContext.get("selection"));
    if (resource != null) {
      IProject project = resource.getProject();
      if (project != null) {
        projectsViewer.setSelection(new StructuredSelection(project), true);
      }
    }
  }



  /**
   * Checks in order: a project is selected, the name is not empty, and the name uses only letters,
   * digits, '.', '_' and '-'. The first two checks fail without setting a message. Next, the name
   * must not match a unit type already in this project or a predefined (non-workspace) type; a
   * workspace unit type from another project is allowed. Last, no entry in the project's Units
   * folder may match the name ignoring case, for example "Orders" when "orders" exists.
   */
  protected boolean validate() throws CoreException {
    IProject project = getTargetProject();
    if (project == null)
      return false;
    String unitName = nameEditor.getText();
    if (unitName == null || "".equals(unitName))
      return false;
    if (!this.isValidXMLTag(unitName)) {
      setErrorMessage("The entered unit name is not valid.");
      return false;
    }
    IUnitProject unitProject = UnitsPlugin.getUnitModel().getUnitProject(project.getName(), null);
    IUnitType unitType = unitProject.getUnitModel().getUnitType(unitName, null);
    if (unitType != null) {
      if (unitProject.getUnitTypes().contains(unitType)) {
        setErrorMessage("The selected project already contains a unit with the same name.");
        return false;
      }
      if (!unitType.isWorkspaceUnitType()) {
        setErrorMessage("A predefined unit with name " + unitName + " already exists. Choose an other name.");
        return false;
      }
    }
    IFolder unitsFolder = unitProject.getProject().getFolder("Units");
    if (unitsFolder.exists()) {
      if (this.checkMembers(unitsFolder.members(), unitName)) {
        setErrorMessage("The selected project already contains a unit with the same name but with different cases. This can cause conflicts.");
        return false;
      }
    }
    
    setErrorMessage(null);
    // Only a fully valid state reaches the context, so the next page sees the last unit name and
    // project that passed.
    this.wizardContext.put("unitName", unitName);
    this.wizardContext.put("project", getTargetProject());
    return true;
  }



  /**
   * Returns true when any member's name equals name ignoring case; a null array yields false.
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
   * Tests characters one by one. Character.isLetter and isDigit also accept non-ASCII letters and
   * digits, so "café-2" passes, while "my unit" fails on the space. An empty tag returns true, but
   * validate rejects empty names first.
   */
  protected boolean isValidXMLTag(String tag) {
    boolean valid = true;
    for (int i = 0; i < tag.length(); i++) {
      char c = tag.charAt(i);
      if (!Character.isDigit(c) && !Character.isLetter(c) && c != '.' && c != '_' && c != '-') {
        valid = false;
        break;
      }
    }
    return valid;
  }

  /**
   * The table allows single selection only, so the first element is the only one; it is null when
   * nothing is selected.
   */
  private IProject getTargetProject() {
    return (IProject)((IStructuredSelection) this.projectsViewer.getSelection()).getFirstElement();
  }



  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.preference.DialogPage#setVisible(boolean)
   */
  public void setVisible(boolean visible) {
    // Focus goes to the name field each time the page is shown.
    super.setVisible(visible);
    if (visible) {
      nameEditor.setFocus();
    }
  }
  
  /**
   * Returns the selected resource if the selection is a singleton.
   * 
   * @param sel the workbench selection
   * @return the selected resource or <code>null</code>
   */
  private IResource getSingleSelectedResource(IStructuredSelection sel) {
    if (sel == null)
      return null;
    if (sel.size() != 1)
      return null;
    Object elem= sel.getFirstElement();
    if (elem instanceof IResource)
      return (IResource)elem;
    // Elements that are not resources themselves still count when they adapt to IResource.
    if (elem instanceof IAdaptable) {
      elem = ((IAdaptable)elem).getAdapter(IResource.class);
      if (elem instanceof IResource)
        return (IResource)elem;
    }
    return null;
  }
}
