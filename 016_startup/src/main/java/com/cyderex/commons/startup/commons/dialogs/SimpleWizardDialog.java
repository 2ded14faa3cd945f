package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A simple wizard dialog which notifies the current
 * selection wizard page about the pressed buttons.
 */
public class SimpleWizardDialog extends WizardDialog {

	/**
	 * Create a new simple wizard dialog to starting the 
	 * specified wizard.
	 * @param parentShell
	 * @param newWizard
	 */
	public SimpleWizardDialog(final Shell parentShell, final IWizard newWizard) {
		// Unlike SelectionWizardDialog, the shell style and the wizard are left as given.
		super(parentShell, newWizard);
	}
	
	/**
	 * Allow to get the selection wizard page from which
	 * the selected value will be taken (the current page,
	 * on finish pressed).
	 * @return The selection wizard page available on the
	 * current dialog page. Otherwise, <code>null</code>
	 * if the current wizard dialog page is <b>not</b> an
	 * instance of SelectionWizard.Page.
	 */
	protected final SelectionWizard.Page getCurrentSelectionWizardpage() {
		IWizardPage page = getCurrentPage();
		if (page instanceof SelectionWizard.Page) {
			return (SelectionWizard.Page) page;
		}

		return null;
	}

	/**
	 * Handle exception showing an error dialog.
	 * @param e
	 */
	protected final void handleException(final Exception e) {
		new ErrorDialogBuilder().shell(getShell()).title("Error").message(
				e.getLocalizedMessage()).exception(e).build().open();
	}
	
	// --- WizardDialog methods which can not be overridden ---

	@Override
	protected final void backPressed() {
		try {
			// A false from the about-to hook vetoes the action entirely.
			if (getCurrentSelectionWizardpage() != null && !getCurrentSelectionWizardpage().aboutToBackPressed()) {
				return;
			}

			// The current page is queried again after super, since moving changes it. The
			// after-hook reaches the newly shown page.
			super.backPressed();

			if (getCurrentSelectionWizardpage() != null) {
				getCurrentSelectionWizardpage().backPressed();
			}
		} catch (Exception e) {
			handleException(e);
		}
	}
	
	@Override
	protected final void nextPressed() {
		try {
			if (getCurrentSelectionWizardpage() != null && !getCurrentSelectionWizardpage().aboutToNextPressed()) {
				return;
			}

			super.nextPressed();

			if (getCurrentSelectionWizardpage() != null) {
				getCurrentSelectionWizardpage().nextPressed();
			}
		} catch (Exception e) {
			handleException(e);
		}
	}
	
	@Override
	protected final void cancelPressed() {
		try {
			if (getCurrentSelectionWizardpage() != null && !getCurrentSelectionWizardpage().aboutToCancelPressed()) {
				return;
			}

			super.cancelPressed();

			if (getCurrentSelectionWizardpage() != null) {
				getCurrentSelectionWizardpage().cancelPressed();
			}
		} catch (Exception e) {
			handleException(e);
		}
	}
	
	@Override
	protected final void finishPressed() {
		try {
			if (getCurrentSelectionWizardpage() != null && !getCurrentSelectionWizardpage().aboutToFinishPressed()) {
				return;
			}

			super.finishPressed();

			if (getCurrentSelectionWizardpage() != null) {
				getCurrentSelectionWizardpage().finishPressed();
			}
		} catch (Exception e) {
			handleException(e);
		}
	}
	
	/**
	 * Notifies the current selection wizard page before
	 * and after closing the dialog.
	 */
	@Override
	public boolean close() {
		// If aboutToClose throws, super.close is never reached: false is returned and the dialog
		// stays open. If wizardClosed throws, the result of super.close is still returned.
		boolean b = false;

		try {
			if (getCurrentSelectionWizardpage() != null) {
				getCurrentSelectionWizardpage().aboutToClose();
			}

			b = super.close();

			// The page is queried again after super.close.
			if (getCurrentSelectionWizardpage() != null) {
				getCurrentSelectionWizardpage().wizardClosed();
			}
		} catch (Exception e) {
			handleException(e);
		}

		return b;
	}

	@Override
	protected final void helpPressed() {
		try {
			if (getCurrentSelectionWizardpage() != null && !getCurrentSelectionWizardpage().aboutToHelpPressed()) {
				return;
			}

			super.helpPressed();

			if (getCurrentSelectionWizardpage() != null) {
				getCurrentSelectionWizardpage().helpPressed();
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

}
