/*
 * Second step of unit creation: the user picks a unit type, optionally marks it form based, and
 * enters the fully qualified service class name. Each choice is written into the wizardContext map
 * shared with the other pages, under "type", "formBased" (present only when checked) and
 * "className". The page reads "unitName" and "project", which the target page stores in the same
 * map. It uses them to propose a class name each time it is shown and to test whether a class of
 * that name already exists under the project's src folder. The name field's listener drives page
 * completion through validate().
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.FieldAssistColors;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page to choose the unit type and the unit service class name.
 */
public class WizardUnitCreationPage extends WizardPage {
  /**
   * Map shared by the wizard pages. This page reads "unitName" and "project" and writes "type",
   * "formBased" and "className".
   */
  private Map<String, Object> wizardContext;
  private Button[] typeButtons;
  private Text nameEditor;
  /**
   * Radio button labels; the selected label itself is the value stored under "type".
   */
  private String[] unitTypes = new String[] {
      "Content", "Operation", "Both"
  };
 
  /**
   * Constructor.
   * 
   * @param pageName
   * @param wizardContext
   */
  public WizardUnitCreationPage(String pageName, Map<String, Object> wizardContext) {
    super(pageName);
    this.wizardContext = wizardContext;
    setTitle("Unit Settings");
    setDescription("Choose the type and the service of the new custom unit.");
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

    initUnitTypeSection(topLevel);
    addSeparator(topLevel);
    initclassNameSection(topLevel);

    // validate() reads nameEditor, so it runs only after initclassNameSection. With the field
    // still empty it fails and sets an error. The calls that follow reset completion and clear the
    // messages, so the page opens without an error showing.
    validate();
    setPageComplete(false);
    setErrorMessage(null);
    setMessage(null);
    setControl(topLevel);
    PlatformUI.getWorkbench().getHelpSystem()
        .setHelp(topLevel, "com.cyderex.ide.units." + this.getClass().getSimpleName()); //$NON-NLS-1$    
  }



  private void initUnitTypeSection(Composite comp) {
    Label typeLabel = new Label(comp, SWT.LEFT);
    typeLabel.setFont(comp.getFont());
    typeLabel.setText("Choose the unit type:");

    Composite typeComp = new Composite(comp, SWT.NONE);
    GridLayout gl = new GridLayout(3, true);
    typeComp.setLayout(gl);
    typeComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL));
    typeComp.setFont(comp.getFont());
    typeButtons = new Button[3];
    typeButtons[0] = new Button(typeComp, SWT.RADIO);
    typeButtons[0].setSelection(false);
    typeButtons[0].setText(this.unitTypes[0]);
    typeButtons[1] = new Button(typeComp, SWT.RADIO);
    typeButtons[1].setSelection(false);
    typeButtons[1].setText(this.unitTypes[1]);
    typeButtons[2] = new Button(typeComp, SWT.RADIO);
    typeButtons[2].setSelection(false);
    typeButtons[2].setText(this.unitTypes[2]);
    // A radio group also fires an event for the button being deselected, so only the newly
    // selected button's label is stored.
    SelectionAdapter selectionListener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Button b = (Button) e.getSource();
        if (b.getSelection()) {
          wizardContext.put("type", b.getText());
          // The result is not used here; page completion changes only through the name field's
          // listener.
          validate();
        }
      }
    };
    typeButtons[0].addSelectionListener(selectionListener);
    typeButtons[1].addSelectionListener(selectionListener);
    typeButtons[2].addSelectionListener(selectionListener);
    // Calling setSelection from code fires no selection event, so the default type is also put
    // into the context by hand.
    typeButtons[0].setSelection(true);
    wizardContext.put("type", this.unitTypes[0]);
    
    Composite formBasedComp = new Composite(comp, SWT.NONE);
    gl = new GridLayout();
    formBasedComp.setLayout(gl);
    formBasedComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.GRAB_HORIZONTAL));
    formBasedComp.setFont(comp.getFont());
    final Button formBased = new Button(formBasedComp, SWT.CHECK);
    formBased.setText("Form based");
    // The flag is stored as the string "true" and removed, not set to false, when unchecked, so
    // readers must test whether the key is present.
    selectionListener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        Button b = (Button) e.getSource();
        if (b.getSelection()) {
          wizardContext.put("formBased", "true");
        } else {
          wizardContext.remove("formBased");
        }
        validate();
      }
    };
    formBased.addSelectionListener(selectionListener);
    // operation units cannot be form based
    selectionListener = new SelectionAdapter() {
      // This listener sits only on the Operation button. It gets an event both when Operation is
      // selected and when it is deselected by choosing another type, so the checkbox is disabled
      // and re-enabled to match. Disabling leaves the checkbox's checked state and the "formBased"
      // entry unchanged.
      public void widgetSelected(SelectionEvent e) {
        Button b = (Button) e.getSource();
        formBased.setEnabled(!b.getSelection());
      }
    };
    typeButtons[1].addSelectionListener(selectionListener);
  }

  private void initclassNameSection(Composite comp) {
    Label typeLabel = new Label(comp, SWT.LEFT);
    typeLabel.setFont(comp.getFont());
    typeLabel.setText("Enter the unit service class name:");
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    nameEditor = new Text(comp, SWT.BORDER);
    nameEditor.setLayoutData(gd);
    // Each edit revalidates the name and sets page completion from the result.
    nameEditor.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        setPageComplete(validate());
      }
    });
    nameEditor.setBackground(FieldAssistColors.getRequiredFieldBackgroundColor(nameEditor));
  }



  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
   */
  public void setVisible(boolean visible) {
    // Runs each time the page is shown, so a unit name changed on the previous page yields a fresh
    // proposal. It expects "unitName" to be in the context already.
    super.setVisible(visible);
    if (!visible) {
      return;
    }
    String unitName = (String) wizardContext.get("unitName");
    // Builds the simple class name from the unit name. Lowercase "unit" and "service" get capital
    // first letters, then "Unit" and "Service" are appended if missing; these checks ignore case.
    // For "pricing" this gives "pricingUnitService", and with the package the full name is
    // "com.cyderex.units.custom.pricing.PricingUnitService". For "myunit" it gives
    // "myUnitService".
    String unitService = StringUtils.replace(unitName, "unit", "Unit");
    unitService = StringUtils.replace(unitService, "service", "Service");
    if (!unitService.toUpperCase().contains("UNIT")) {
      unitService = unitService + "Unit";
    }
    if (!unitService.toUpperCase().contains("SERVICE")) {
      unitService = unitService + "Service";
    }
    String className0 = ("com.cyderex.units.custom." + unitName.toLowerCase() + "." + StringUtils.capitalize(unitService));
    String className = className0;
    int cnt = 1;
    // While a source file for the candidate exists, numbered suffixes are tried: "..._1", "..._2"
    // and so on. Once "_1000" has been set, the counter passes 1000, so the loop logs an exception
    // and stops, leaving that candidate in the field.
    while(classNameAlreadyExists(className)) {
      className = className0 + '_' + cnt;
      if (++cnt > 1000) {
        Exception exc = new Exception(new StringBuilder("Loop exception computing a valid class name '")
            .append(className0).append("'").toString());
        WRUIStartupPlugin.logException(exc, exc.getLocalizedMessage(), "com.cyderex.ide.units");
        break;
      }
    }
    // setText fires the modify listener, so the proposal is validated and sets page completion.
    // The caret then goes to the end of the text.
    nameEditor.setText(className);
    nameEditor.setFocus();
    nameEditor.setSelection(className.length());
  }



  /**
   * Horizontal rule, one text line high, between the two sections.
   */
  private void addSeparator(Composite comp) {
    Label separator = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.heightHint = convertHeightInCharsToPixels(1);
    separator.setLayoutData(gd);
  }



  /**
   * Checks run in order: not blank, only valid characters, no existing source file. A name that
   * passes these is stored under "className", and the page counts as complete even when a warning
   * follows. The warnings are for a name with no package, or a simple name not starting with an
   * uppercase letter, such as "com.x.myService". Only a name like "com.x.MyService" clears all
   * messages.
   */
  protected boolean validate() {
    String className = nameEditor.getText();
    if (StringUtils.isBlank(className)) {
      setErrorMessage("Enter a valid service class name.");
      return false;
    }
    if (!isValidClassName(className)) {
      setErrorMessage("The entered service class name is not valid.");
      return false;
    }
    if (classNameAlreadyExists(className)) {
      setErrorMessage("The entered service class name already exists.");
      return false;
    }
    this.wizardContext.put("className", className);
    if (className.indexOf(".") == -1) {
      setMessage("The use of the default package is discouraged.", IMessageProvider.WARNING);
      return true;
    }
    int lastPointIndex = className.lastIndexOf(".");
    String classPart = className.substring(lastPointIndex + 1);
    // A name ending in "." leaves an empty simple part, and this guard skips the uppercase check
    // instead of calling charAt on an empty string.
    if (!"".equals(classPart)) {
      char firstChar = classPart.charAt(0);
      if (!Character.isUpperCase(firstChar)) {
        setMessage(
            "Type name is discouraged. By convention, Java type names usually start with an uppercase letter.",
            IMessageProvider.WARNING);
        return true;
      }
    }
    
    setErrorMessage(null);
    setMessage(null);
    return true;
  }



  /**
   * Tests each character on its own: Java identifier characters and '.' pass, so "a.b.C" is
   * accepted and "a-b" is not. The empty string returns true, but validate rejects blank names
   * first.
   */
  protected boolean isValidClassName(String name) {
    boolean valid = true;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isJavaIdentifierPart(c) && c != '.') {
        valid = false;
        break;
      }
    }
    return valid;
  }



  /**
   * Maps the class name to a source file under the project's src folder: "a.b.C" becomes
   * src/a/b/C.java, and "C" with no package becomes src/C.java. If the project has no src folder,
   * the name counts as free. This needs "project" in the context.
   */
  private boolean classNameAlreadyExists(String className) {
    IProject unitsProject = (IProject) wizardContext.get("project");
    IFolder srcFolder = unitsProject.getFolder("src");
    if (!srcFolder.exists()) {
      return false;
    }
    int lastPointIndex = className.lastIndexOf(".");
    String packagePart = lastPointIndex == -1 ? "" : className.substring(0, lastPointIndex);
    String classNamePart = className.substring(lastPointIndex + 1);
    String packagePath = StringUtils.replace(packagePart, ".", File.separator);
    // classes in the default package live directly in the source folder
    IFolder classFolder = packagePart.length() == 0 ? srcFolder : srcFolder.getFolder(packagePath);
    IFile classFile = classFolder.getFile(classNamePart + ".java");
    return classFile.exists();
  }
}
