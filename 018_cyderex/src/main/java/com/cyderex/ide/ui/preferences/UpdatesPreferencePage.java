/*
 * Shows one checkbox bound to the boolean preference SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG in
 * WRUIPlugin's store, which init installs before createContents runs. The box starts from the
 * stored value, and only performOk or performApply saves it back.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class UpdatesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Button checkBox;

	public UpdatesPreferencePage() {
	}

	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.LEFT);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);
		// CheckBox
		checkBox = new Button(composite, SWT.CHECK);
		checkBox.setText("Automatically find new updates and notify me");
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, true);
		checkBox.setLayoutData(gd);
		checkBox.setSelection(getPreferenceStore().getBoolean("SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG"));
		
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent, "com.cyderex.ide.ui." + getClass().getSimpleName());
		
		return new Composite(composite, SWT.NONE);
	}

	public boolean performOk() {
		// The flag is stored as the string "true" or "false", which getBoolean reads back the next
		// time the page opens.
		String newValue = Boolean.toString(checkBox.getSelection());
		getPreferenceStore().setValue("SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG", newValue);
		return true;
	}
	
	public void performApply() {
		performOk();
	}
	
	/**
	 * Reads the default flag from the store.
	 */
	public void performDefaults() {
		// Only the checkbox changes here; the store keeps its value until performOk writes it.
		checkBox.setSelection(getPreferenceStore().getDefaultBoolean("SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG"));
	}

	public void init(IWorkbench workbench) {
		setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
	}

}
