package com.cyderex.commons.startup.internal.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog showing information to the user about the usage of the usage
 * statistics. The user is then asked if he wants to participate.
 */
public class UsageStatisticsActivationDialog extends TrayDialog {

	/**
	 * Creates the usage statistics dialog.
	 *
	 * @param parentShell parent shell
	 */
	public UsageStatisticsActivationDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle());
		setHelpAvailable(false);

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK and Cancel ids carry Yes/No labels, so an OK return code means the user agreed to
		// participate.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, false);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Usage Statistics");
	}

	/**
	 * The help context id is built from the class name, for example
	 * "com.cyderex.ide.ui.UsageStatisticsActivationDialog", so renaming the class changes which
	 * help topic is bound.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Control dialogArea = super.createDialogArea(parent);

        Composite editComp = new Composite((Composite)dialogArea, SWT.NONE);
        editComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 5;
        editComp.setLayout(gridLayout);

		Label textMsg = new Label(editComp, SWT.WRAP);
		textMsg.setText("CydeRex is able to periodically collect usage statistics describing the frequency of use of its prominent features." +
				"\n\n" +
				"If you choose to send usage statistics, CydeRex may collect a limited number of non-personal summary information aimed to" +
				" improve CydeRex. This information will be sent to CydeRex when it automatically checks for updates." +
				"\n\n" +
				"Do yout want to partecipate?");
		GridData textMsgGridData = new GridData(SWT.FILL, SWT.CENTER, false, true);

		// With SWT.WRAP, the width hint makes the text wrap at 500 pixels. Otherwise the label
		// would widen to fit its longest line.
		textMsgGridData.widthHint = 500;
		textMsg.setLayoutData(textMsgGridData);

        //helps
        PlatformUI.getWorkbench().getHelpSystem().setHelp(
        	    dialogArea, "com.cyderex.ide.ui."+getClass().getSimpleName());
		return dialogArea;
	}

	@Override
	protected void handleShellCloseEvent() {
		// Closing the window returns -1, which is distinct from CANCEL ("No"). Callers can thus
		// tell a dismissed dialog from an explicit refusal.
		setReturnCode(-1);
		close();
	}
}
