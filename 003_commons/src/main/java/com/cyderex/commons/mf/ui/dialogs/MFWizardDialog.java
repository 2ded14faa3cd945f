/*
 * Subclasses the JFace wizard dialog only to make the protected Next handler callable from
 * outside, for example by a wizard page that advances by itself.
 */
package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog whose wizard can move itself to the next page, as pressing Next does.
 */
public class MFWizardDialog extends WizardDialog {

	public MFWizardDialog(Shell parentShell, IWizard wizard) {
		super(parentShell, wizard);
	}

	/**
	 * Goes to the next page, as the Next button does.
	 */
	public void next() {
		// Runs the same path as the button, including the page checks that the base class makes
		// before moving on.
		nextPressed();
	}
}
