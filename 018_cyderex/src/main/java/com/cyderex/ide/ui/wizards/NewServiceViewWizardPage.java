/*
 * Asks for the name of a new service view and a Secure flag, and returns them as a map for the
 * wizard's command. createControl builds a two-column grid with a prefilled name and a nested
 * checkbox area. It also registers the page with the workbench help system. The page is complete
 * from the start, so Finish is available at once.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page collecting the name and the secure flag of a new service view.
 */
public class NewServiceViewWizardPage extends WizardPage {

	
	private Text nameText;

	/**
	 * Number from the wizard's first free id, used only in the default name.
	 */
	private int index; 
	private Button secureCheckBox;

	public NewServiceViewWizardPage(String pageName, int index) {
		super(pageName);
		setTitle("Service View");
		setDescription("Create a service view in the project.");
		this.index = index;
	}
	
	/**
	 * Reads the widgets, so it can only be called after createControl; the keys "name" and
	 * "secure" are what the add command receives.
	 */
	public Map<String, Object> getValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		DialogUtils.putStringValue(nameText, "name", values);
		DialogUtils.putBooleanValue(secureCheckBox, "secure", values);
		return values;
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		
		Composite generalArea = DialogUtils.createComposite(topLevel, SWT.NONE);
		generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout generalGridLayout = new GridLayout(2, false);		
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout(generalGridLayout);
		
		nameText = DialogUtils.createStringField(generalArea, "Name:");
		// No space between prefix and number: index 2 gives "ServiceView2". The full selection
		// lets typing replace it.
		nameText.setText("ServiceView" + index);
		nameText.setSelection(0, nameText.getText().length());

		// The nested composite spans both columns of the general grid and carries its own
		// two-column grid, keeping the checkbox row apart from the name field's columns.
		Composite checkBoxArea = DialogUtils.createComposite(generalArea, SWT.NONE);
		GridData checkBoxGridData = new GridData(GridData.FILL_HORIZONTAL);
		checkBoxGridData.horizontalSpan = 2;
		checkBoxArea.setLayoutData(checkBoxGridData);
		GridLayout checkBoxGridLayout = new GridLayout(2, false);		
		checkBoxGridLayout.marginWidth = 0;
		checkBoxGridLayout.marginHeight = 0;
		checkBoxArea.setLayout(checkBoxGridLayout);

		secureCheckBox = DialogUtils.createCheckBoxField(checkBoxArea, "Secure:");
		
		// No validation is done, so even an empty name can be submitted.
		setPageComplete(true);	
		
		// Clears any message so the page opens showing only its title and description.
		setErrorMessage(null);
		setMessage(null);
		
		setControl(topLevel);
	  	// The help context id is the prefix plus the simple class name, here
	  	// "com.cyderex.ide.ui.NewServiceViewWizardPage", so renaming the class changes the id.
	  	PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,  "com.cyderex.ide.ui." + this.getClass().getSimpleName());
	}
	
}
