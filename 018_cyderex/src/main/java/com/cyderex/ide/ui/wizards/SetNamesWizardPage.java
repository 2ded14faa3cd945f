/*
 * Builds a wizard page with two prefilled text fields, one for the name of a new module and one
 * for the name of its instance, and lets the wizard read back whatever the user typed. The page is
 * complete from the start and does no validation of either name.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SetNamesWizardPage extends WizardPage {

	private final String moduleName;

	private final int moduleIndex;
	
	private final int moduleInstanceIndex;

	private Text moduleNameText;

	private Text moduleInstanceNameText;

	public SetNamesWizardPage(String moduleName, int moduleIndex, int moduleInstanceIndex) {
		super(SetNamesWizardPage.class.getSimpleName());

		setTitle("Module");
		setDescription("Create a module and its instance in the project.");

		this.moduleName = moduleName;
		this.moduleIndex = moduleIndex;
		this.moduleInstanceIndex = moduleInstanceIndex;
	}

	/**
	 * Both getters read the text widgets, which exist only after createControl has run.
	 */
	public String getModuleNameText() {
		return moduleNameText.getText();
	}

	public String getModuleInstanceNameText() {
		return moduleInstanceNameText.getText();
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		Composite mainComposite = DialogUtils.createComposite(topLevel, SWT.NONE);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout generalGridLayout = new GridLayout(2, false);
		generalGridLayout.marginWidth = 0;
		generalGridLayout.marginHeight = 0;
		mainComposite.setLayout(generalGridLayout);

		moduleNameText = DialogUtils.createStringField(mainComposite, "Module Name:");
		// Default names join the given name and indices. For moduleName "Module", moduleIndex 3
		// and moduleInstanceIndex 2, the fields show "Module 3" and "Module Instance2". The whole
		// text is selected so that typing replaces it.
		moduleNameText.setText(moduleName + ' ' + moduleIndex);
		moduleNameText.setSelection(0, moduleNameText.getText().length());

		moduleInstanceNameText = DialogUtils.createStringField(mainComposite, "Module Instance Name:");
		moduleInstanceNameText.setText("Module Instance" + moduleInstanceIndex);
		moduleInstanceNameText.setSelection(0, moduleInstanceNameText.getText().length());

		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);

		String helpId = "com.cyderex.ide.ui." + getClass().getSimpleName();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
	}
}
