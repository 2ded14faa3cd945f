package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable wizard dialog. Before each button action it asks the current SelectionWizard.Page,
 * and afterwards it notifies it.
 */
public class SelectionWizardDialog extends WizardDialog {

	private String startingValue;

	/**
	 * Create a new wizard dialog to starting the specified wizard.
	 * @param parentShell
	 * @param newWizard
	 * @param startingValue
	 * @param wizardContext 
	 */
	public SelectionWizardDialog(final Shell parentShell, final SelectionWizard newWizard,
			final String startingValue, final Map<String, Object> wizardContext) {
		super(parentShell, newWizard);

		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN);
		// A null or empty value becomes "", so getStartingValue never returns null.
		this.startingValue = StringUtils.defaultIfEmpty(startingValue, "");
		// The context is handed over while the dialog is being constructed, before open creates
		// the wizard's pages.
		newWizard.setWizardContext(wizardContext);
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
	 * Allow to get the starting value provided to the
	 * selection wizard page (the preselected value).
	 * @return The starting value.
	 */
	protected final String getStartingValue() {
		return startingValue;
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
			// A false from the about-to hook vetoes the action, and super is not called.
			if (getCurrentSelectionWizardpage() != null && !getCurrentSelectionWizardpage().aboutToBackPressed()) {
				return;
			}

			// The page is looked up again after super, because moving back changes the current
			// page. The after-hook therefore reaches the page now shown.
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

			// As with back, the after-hook reaches the page shown once super has advanced.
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
