/*
 * Dialog whose shell title, optional size and button bar come from a DialogConfiguration. Any
 * button press closes it with that button's id as the return code, so open() returns, for example,
 * IDialogConstants.YES_ID when Yes is pressed.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Preconditions;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CommonDialog extends Dialog {

	private final DialogConfiguration config;

	public CommonDialog(Shell parentShell, DialogConfiguration config) {
		super(parentShell);
		Preconditions.checkNotNull(config);
		this.config = config;
	}
	
	@Override
	protected final void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(config.dialogTitle);
		if (config.size != null) {
			shell.setSize(config.size);
		}
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected final void createButtonsForButtonBar(Composite parent) {
		// Buttons appear in list order. Only the one equal to the configured default id becomes
		// the default, and none does when that id is null.
		for (Integer buttonId : config.buttonIds) {
			createButton(parent, buttonId, Dialogs.getButtonLabel(buttonId), buttonId.equals(config.defaultButtonId));
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		setReturnCode(buttonId);
		close();
	}

}
