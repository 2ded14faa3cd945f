/*
 * A one-field wizard page that asks for a module view name and returns it from getValues under the
 * key "name". The name is pre-filled from the number given to the constructor, and the page is
 * complete from the start.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class NewModuleViewWizardPage extends WizardPage {

	private Text nameText;
	
	/**
	 * Number appended to the default name; an index of 3 gives "Module View 3".
	 */
	private int index;

	public NewModuleViewWizardPage(String pageName, int index) {
		super(pageName);

		setTitle("Module View");
		setDescription("Create a module view in the project.");
		this.index = index;
	}

	/**
	 * Valid only after createControl, since nameText is built there.
	 */
	public Map<String, Object> getValues() {
		Map<String, Object> values = new HashMap<String, Object>();

		DialogUtils.putStringValue(this.nameText, "name", values);

		return values;
	}

	/**
	 * Creates the contents of this wizard page.
	 * 
	 * @param parent
	 *            the parent composite to contain the dialog area
	 */
	public void createControl(Composite parent) {

		// create the top level composite for the dialog area
		initializeDialogUnits(parent);
		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));

		// create a two-column composite without margins
		Composite generalArea = DialogUtils.createComposite(topLevel, SWT.NONE);
		generalArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout generalGridLayout = new GridLayout(2, false);
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		generalArea.setLayout(generalGridLayout);

		this.nameText = DialogUtils.createStringField(generalArea, "Name:");
		this.nameText.setText("Module View " + this.index);
		// Selecting the whole default text lets the user replace it by simply typing.
		this.nameText.setSelection(0,this.nameText.getText().length());
		// Complete immediately: the name is not checked, even when it is empty.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);

		setControl(topLevel);
		// The help id is built from the class name, giving
		// "com.cyderex.ide.ui.NewModuleViewWizardPage".
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(topLevel, "com.cyderex.ide.ui." + this.getClass().getSimpleName());
	}

}
