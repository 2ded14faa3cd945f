/*
 * Asks for the name of a new site view and its Protected, Secure and Localized flags, and returns
 * them as a map. createControl builds a two-column grid with a prefilled, selected name and a
 * nested area holding the three checkboxes. It registers the page for context help. The page
 * starts complete, so no field is required.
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
 * Wizard page collecting the name and the flags of a new site view.
 */
public class NewSiteViewWizardPage extends WizardPage {

	
	private Text nameText;

	/**
	 * Number from the wizard's first free id, appended to the default name.
	 */
	private int index; 
	private Button protectedCheckBox;
	private Button secureCheckBox;
	private Button localizedCheckBox;
	
	public NewSiteViewWizardPage(String pageName, int index) {
		super(pageName);
		setTitle("Site View");
		setDescription("Create a site view in the project.");
		this.index = index;
	}
	
	/**
	 * Must be called after createControl; the keys "name", "protected", "secure" and "localized"
	 * are what the add command receives.
	 */
	public Map<String, Object> getValues() {
		Map<String, Object> values = new HashMap<String, Object>();
		DialogUtils.putStringValue(nameText, "name", values);
		DialogUtils.putBooleanValue(protectedCheckBox, "protected", values);
		DialogUtils.putBooleanValue(secureCheckBox, "secure", values);
		DialogUtils.putBooleanValue(localizedCheckBox, "localized", values);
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
		// With a space before the number: index 1 gives "Site View 1". Selecting it lets the first
		// keystroke overwrite it.
		nameText.setText("Site View " + index);
		nameText.setSelection(0, nameText.getText().length());

		// The nested area spans both columns of the general grid and lays out the checkboxes in
		// its own two-column grid.
		Composite checkBoxArea = DialogUtils.createComposite(generalArea, SWT.NONE);
		GridData checkBoxGridData = new GridData(GridData.FILL_HORIZONTAL);
		checkBoxGridData.horizontalSpan = 2;
		checkBoxArea.setLayoutData(checkBoxGridData);
		GridLayout checkBoxGridLayout = new GridLayout(2, false);		
		checkBoxGridLayout.marginWidth = 0;
		checkBoxGridLayout.marginHeight = 0;
		checkBoxArea.setLayout(checkBoxGridLayout);

		protectedCheckBox = DialogUtils.createCheckBoxField(checkBoxArea, "Protected:");
		secureCheckBox = DialogUtils.createCheckBoxField(checkBoxArea, "Secure:");
		localizedCheckBox = DialogUtils.createCheckBoxField(checkBoxArea, "Localized:"); 
		
		// Nothing is validated, so Finish works even with an empty name.
		setPageComplete(true);	
		
		setErrorMessage(null);
		setMessage(null);
		
		setControl(topLevel);
  	// The help id is the prefix plus the simple class name,
  	// "com.cyderex.ide.ui.NewSiteViewWizardPage", so renaming the class changes it.
  	PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel,  "com.cyderex.ide.ui." + this.getClass().getSimpleName());
	}
	
}
