/*
 * Title-area dialog configured from a DialogConfiguration: the shell title and size, the button
 * bar, and the area title, message and image. Pressing any button closes it with that button's id
 * as the return code.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import com.google.common.base.Preconditions;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CommonTitleAreaDialog extends TitleAreaDialog {

	private DialogConfiguration config;

	public CommonTitleAreaDialog(Shell parentShell, DialogConfiguration config) {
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
	protected final Control createContents(Composite parent) {
		// The superclass must build the title area first. The configured title and message, which
		// are empty strings when unset, are applied afterwards, and the image only when one is
		// set.
		Control contents = super.createContents(parent);
		setTitle(config.areaTitle);
		setMessage(config.areaMessage);
		if (config.areaImage != null) {
			setTitleImage(config.areaImage);
		}
		postCreateContents();
		return contents;
	}

	/**
	 * Hook that runs after the title area is filled, so a subclass can replace the message or
	 * image here.
	 */
	protected void postCreateContents() {
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected final void createButtonsForButtonBar(Composite parent) {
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
