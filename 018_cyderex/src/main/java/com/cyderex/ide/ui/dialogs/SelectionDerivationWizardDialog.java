package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.SelectionWizardDialog;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class SelectionDerivationWizardDialog extends SelectionWizardDialog {
	
	public SelectionDerivationWizardDialog(Shell parentShell, SelectionWizard newWizard, String startingValue, Map<String, Object> wizardContext) {
		super(parentShell, newWizard, startingValue, wizardContext);
	}
	
	
	/**
	 * Checks whether or not the dialog can be closed.
	 * 
	 * If the current page has changed from the starting value, the user is asked for confirmation. Returns false if the user refuses, otherwise
	 * the result of closing the dialog.
	 */
	@Override
	public boolean close() {
		SelectionWizard.Page page = getCurrentSelectionWizardpage();
		// Asks only when the page differs from the starting value. Refusing keeps the dialog open.
		if (page != null && page.hasChanged(getStartingValue())) {
			boolean b = MessageDialog.openQuestion(getShell(), "Close Derivation Wizard", "Close ?");
			if (!b)
				return false;
		}
		return super.close();
	}

	/**
	 * Presses the Next button, or the Finish button when there is no Next button, if it is enabled.
	 */
	public void next() {
		// Next is tried first, so Finish is pressed only when the dialog has no Next button.
		int buttonId = IDialogConstants.NEXT_ID;
		Button button = getButton(buttonId);
		
		if(button == null) {
			buttonId = IDialogConstants.FINISH_ID;
			button = getButton(buttonId);
		}		
		// A missing or disabled button makes this call do nothing.
		if(button != null && button.isEnabled()) {
			buttonPressed(buttonId);
			return;
		}
	}
	
}
