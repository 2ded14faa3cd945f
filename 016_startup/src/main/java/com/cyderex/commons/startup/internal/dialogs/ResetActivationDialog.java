/*
 * Asks the user to confirm resetting the license activation, showing a warning icon, a message and
 * a "Remove credentials" check box. The box's state is kept in toggleState, which getToggleState
 * exposes once the dialog has closed; the dialog itself performs no reset. When the edition does
 * not use the activation wizard, the box is forced on and disabled, so removal is always
 * requested.
 */
package com.cyderex.commons.startup.internal.dialogs;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog asking the user to confirm the reset of the license activation,
 * optionally removing the stored credentials.
 */
public class ResetActivationDialog extends TrayDialog {
	/**
	 * Starts false; it is set either by the edition rule in createDialogArea or by the check box
	 * listener.
	 */
	private boolean toggleState;

	/**
	 * Creates the activation reset confirmation dialog.
	 * 
	 * @param parentShell
	 *            the parent shell
	 */
	public ResetActivationDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets
	 * .Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Confirm Activation Reset");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control dialogArea = super.createDialogArea(parent);

        Composite editComp = new Composite((Composite)dialogArea, SWT.NONE);
        editComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, true));
        // Two columns: the warning icon and the message share the first row, and the check box
        // spans both columns below them.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginRight = 60;
        gridLayout.verticalSpacing = 20;
        editComp.setLayout(gridLayout);

        // System images belong to the Display and must not be disposed by the dialog.
        final Image warningImage = getShell().getDisplay().getSystemImage(SWT.ICON_WARNING);
		Label label = new Label(editComp, SWT.NONE);
		label.setImage(warningImage);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));		

		Label textMsg = new Label(editComp, SWT.NONE);
		textMsg.setText("By clicking on the OK button, the current license activation will be reset\n"
				+ "and CydeRex "+WRUIStartupPlugin.EDITION_ID.label+" will restart.");
		textMsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		final Button checkBox = new Button(editComp, SWT.CHECK);
		checkBox.setText("Remove credentials");
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gridData.horizontalIndent = 8;
		checkBox.setLayoutData(gridData);
		// Editions without the activation wizard must remove the credentials, so the choice is
		// fixed to true and locked.
		if (!WRUIStartupPlugin.EDITION_ID.useActivationWizard) {
			toggleState = true;
			checkBox.setEnabled(false);
		}
		// The selection is applied after the edition rule so the disabled box shows the forced
		// value.
		checkBox.setSelection(toggleState);
		checkBox.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps toggleState in step with the box; it only fires while the box is enabled.
				toggleState = checkBox.getSelection();
			}
		});
        
        //helps
        PlatformUI.getWorkbench().getHelpSystem().setHelp(
        	    dialogArea, "com.cyderex.ide.ui."+getClass().getSimpleName());
		return dialogArea;
	}

	/**
	 * Read after open() returns. It gives the last box state even when the dialog was cancelled,
	 * so callers should check the return code first.
	 */
	public boolean getToggleState() {
		return this.toggleState;
	}

}
