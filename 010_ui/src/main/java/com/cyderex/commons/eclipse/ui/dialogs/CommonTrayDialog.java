/*
 * Tray dialog configured from a DialogConfiguration: the shell gets its title and optional size,
 * and the button bar gets one button per configured id, with the default button marked.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Preconditions;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CommonTrayDialog extends TrayDialog {

	private DialogConfiguration config;

	public CommonTrayDialog(Shell parentShell, DialogConfiguration config) {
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
		for (Integer buttonId : config.buttonIds) {
			createButton(
					parent, buttonId, Dialogs.getButtonLabel(buttonId), buttonId.equals(config.defaultButtonId));
		}
	}

	/**
	 * Final here, so any button press closes the dialog with that button's id as the return code.
	 */
	@Override
	protected final void buttonPressed(int buttonId) {
		setReturnCode(buttonId);
		close();
	}

}
