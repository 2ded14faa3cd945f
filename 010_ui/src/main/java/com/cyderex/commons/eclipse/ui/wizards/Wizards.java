package com.cyderex.commons.eclipse.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard helpers.
 */
public final class Wizards {

	private Wizards() {
	}

	/**
	 * Opens the wizard in a modal dialog and waits for it to close.
	 *
	 * @return {@link org.eclipse.jface.window.Window#OK} if finished, else
	 *         {@link org.eclipse.jface.window.Window#CANCEL}
	 */
	public static int openDialog(Shell shell, IWizard wizard) {
		return new WizardDialog(shell, wizard).open();
	}
}
