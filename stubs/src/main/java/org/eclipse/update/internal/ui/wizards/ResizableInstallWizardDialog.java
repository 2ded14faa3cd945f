/*
 * STAND-IN for org.eclipse.update.internal.ui.wizards.ResizableInstallWizardDialog of the old
 * Eclipse update UI (org.eclipse.update.ui), which no Maven registry serves: a resizable wizard
 * dialog with a title.
 */
package org.eclipse.update.internal.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class ResizableInstallWizardDialog extends WizardDialog {

	private final String title;

	public ResizableInstallWizardDialog(Shell parentShell, IWizard wizard, String title) {
		super(parentShell, wizard);
		this.title = title;
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}
}
