/*
 * When shown, the page takes the credentials the wizard read at creation and at once asks the
 * wizard to try activation with them, logging any failure rather than letting it escape. It has no
 * input fields: updateFormStatus validates the stored name and serial and shows the error,
 * enabling Finish only when validation passes, both values are non-blank and plugins cannot load
 * yet. Back and Cancel are disabled once plugins can load. The form panel only paints the
 * registration text of these credentials.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public final class StartupWizardAutoReactivePagePart extends AbstractStartupWizardEndingPagePart {

	/**
	 * Starts as EMPTY and is replaced on every turn-on, so getCredentialsInfo and the paint
	 * listener show the stored credentials, never user input.
	 */
	private CredentialsInfo	credentialInfo				= CredentialsInfo.EMPTY;

	/*
	 * Constructor
	 */
	StartupWizardAutoReactivePagePart(StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}

	@Override
	void notifyTurnedOn() {
		super.notifyTurnedOn();
		// Assigned before tryToActive so that getCredentialsInfo already returns the stored
		// credentials when the wizard receives this page.
		this.credentialInfo = getStartupWizardPart().getOldCredentialsInfo();
		try {
			getStartupWizardPart().tryToActive(this);
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIStartupPlugin.getDefault().getBundle());
		}
	}

	public CredentialsInfo getCredentialsInfo() {
		return this.credentialInfo;
	}

	@Override
	void updateFormStatus() {

		boolean canLoadPlugins = getStartupWizardPart().canLoadPlugins();

		String errorMessage = SerialTypeHelper.validateSerial(credentialInfo.name, credentialInfo.serial);

		// update error message
		setErrorMessage(errorMessage);

		// set enablement
		getBackButton().setEnabled(!canLoadPlugins);
		// Example: name "a" with a blank serial keeps Finish disabled even if validateSerial
		// returns null, because of the isBlank checks.
		getFinishButton().setEnabled(
			errorMessage == null && !canLoadPlugins && !StringUtils.isBlank(credentialInfo.name) && !StringUtils.isBlank(credentialInfo.serial));
		getCancelButton().setEnabled(!canLoadPlugins);
	}
	
	@Override
	protected Composite createForm(Composite panel) {
		Composite formPanel = new Composite(panel, SWT.NONE);
		{
			// set font
			formPanel.setFont(formPanel.getParent().getFont());
			GridData formPanelGridData = new GridData();
			formPanelGridData.horizontalAlignment = SWT.FILL;
			formPanelGridData.grabExcessHorizontalSpace = true;
			formPanelGridData.verticalAlignment = SWT.FILL;
			formPanelGridData.grabExcessVerticalSpace = true;
			formPanel.setLayoutData(formPanelGridData);
			{
				GridLayout formPanelGridLayout = new GridLayout();
				formPanelGridLayout.verticalSpacing = 5;
				formPanelGridLayout.horizontalSpacing = 5;
				formPanelGridLayout.marginHeight = 0;
				formPanelGridLayout.marginWidth = 0;
				formPanel.setLayout(formPanelGridLayout);
			}
			// registration info
			formPanel.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent e) {
					// A null days-left skips the days-left block, so only the registered-to text
					// is drawn, and nothing is drawn when the name is blank.
					StartupWizardPart.paintRegistrationInfo(e, getCredentialsInfo(), null);
				}
			});
		}
		return formPanel;
	}
	
}
