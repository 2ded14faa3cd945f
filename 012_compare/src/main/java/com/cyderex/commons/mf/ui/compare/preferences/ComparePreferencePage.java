/*
 * Shows one preference page for the compare view. When the compare feature is available, it holds
 * a checkbox bound to the boolean key "USE_MF_COMPARE" in the compare plugin's preference store;
 * otherwise it shows a notice label. init binds that store before the workbench builds the
 * contents. OK and Apply write the checkbox state back, while Defaults only resets the checkbox
 * from the store default.
 */
package com.cyderex.commons.mf.ui.compare.preferences;

import com.cyderex.commons.mf.ui.compare.MFComparePlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Page used to hold preference configurations
 * 
 */
public class ComparePreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Stays null when the compare feature is unavailable, which is why each later method checks
	 * it.
	 */
	private Button checkBox;

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.LEFT);
		composite.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd);

		if (MFComparePlugin.isAvailableMFCompare()) {
			checkBox = new Button(composite, SWT.CHECK);
			checkBox.setText("Use CydeRex compare view when available");
			gd = new GridData(SWT.FILL, SWT.BEGINNING, true, true);
			checkBox.setLayoutData(gd);
			checkBox.setSelection(getPreferenceStore().getBoolean(
					"USE_MF_COMPARE"));
		} else {
			Label label = new Label(composite, SWT.NULL);
			label.setText("CydeRex compare not available");
			label.setFont(label.getParent().getFont());
			gd = new GridData(SWT.FILL, SWT.BEGINNING, true, true);
			label.setLayoutData(gd);
		}

		// The help context id is the package prefix plus the simple class name, so a subclass gets
		// its own id.
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(parent,
						"com.cyderex.commons.mf.ui.compare."
								+ getClass().getSimpleName()); //$NON-NLS-1$

		return new Composite(composite,SWT.NULL);
	}

	@Override
	public boolean performOk() {
		if (checkBox != null && MFComparePlugin.isAvailableMFCompare()) {
			// Stored as the string "true" or "false", which getBoolean reads back.
			String newValue = Boolean.toString(checkBox.getSelection());
			getPreferenceStore().setValue(
					"USE_MF_COMPARE", newValue);
		}
		return true;
	}

	@Override
	public void performApply() {
		// Apply uses the same write path as OK.
		performOk();
	}

	@Override
	public void performDefaults() {
		// Resets the checkbox to the default value in the store.
		if (checkBox != null && MFComparePlugin.isAvailableMFCompare()) {
			// Only the widget changes here; the store keeps its value until OK or Apply.
			checkBox.setSelection(getPreferenceStore().getDefaultBoolean(
					"USE_MF_COMPARE"));
		}
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(MFComparePlugin.getDefault().getPreferenceStore());
	}

}
