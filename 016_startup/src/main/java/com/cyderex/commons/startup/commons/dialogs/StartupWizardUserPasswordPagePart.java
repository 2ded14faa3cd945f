/*
 * Shows the username and password form of the startup wizard, together with links to account
 * registration and password recovery. notifyTurnedOn focuses the username field. updateFormStatus
 * enables the dialog buttons from the current field text and the wizard's canLoadPlugins flag.
 * createForm builds a heading whose wording depends on the product edition, the two input fields,
 * and two rows of links that each open a browser dialog. getUsername and getPassword read the live
 * widget text and therefore need createForm to have run first.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public final class StartupWizardUserPasswordPagePart extends AbstractStartupWizardEndingPagePart {

	private Text fUsernameTextField;
	private Text fPasswordTextField;
	
	StartupWizardUserPasswordPagePart(StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}

	// -------------------------------------------------------------------------
	//
	// Attribute Methods
	//
	// -------------------------------------------------------------------------

	@Override
	void notifyTurnedOn() {
		// Unlike the name and serial page, nothing is prefilled here; the fields keep whatever
		// text they held from an earlier visit.
		super.notifyTurnedOn();
		
		fUsernameTextField.setFocus();
	}
	
	public String getUsername() {
		return fUsernameTextField.getText();
	}
	
	public String getPassword() {
		return fPasswordTextField.getText();
	}
	
	@Override
	void updateFormStatus() {
		// canLoadPlugins gates all three buttons together: while it is true, Back, Finish and
		// Cancel are all disabled.
		final boolean canLoadPlugins = getStartupWizardPart().canLoadPlugins();
		// No check is made on these credentials on this page, so the error message is always null
		// and setErrorMessage receives null on every call.
		final String errorMessage = null;
		
		setErrorMessage(errorMessage);
		
		getBackButton().setEnabled(!canLoadPlugins);
		// With errorMessage always null, Finish depends only on canLoadPlugins being false and on
		// both fields holding non-whitespace text; a password of three spaces keeps it disabled.
		getFinishButton().setEnabled(errorMessage == null && ! canLoadPlugins && !StringUtils.isBlank(getUsername()) && !StringUtils.isBlank(getPassword()));
		getCancelButton().setEnabled(!canLoadPlugins);
	}

	// -------------------------------------------------------------------------
	//
	// Control Creation Methods
	//
	// -------------------------------------------------------------------------

	@Override
	protected Composite createForm(final Composite parent) {

		final Composite formPanel = new Composite(parent, SWT.NONE);
		formPanel.setFont(formPanel.getParent().getFont());

		// Fills and grabs space in both directions so the form takes all the room its parent gives
		// it.
		final GridData formPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		formPanel.setLayoutData(formPanelGridData);

		final GridLayout formPanelGridLayout = new GridLayout();
		formPanelGridLayout.verticalSpacing = 5;
		formPanelGridLayout.horizontalSpacing = 5;
		formPanelGridLayout.marginHeight = 0;
		formPanelGridLayout.marginWidth = 0;
		formPanel.setLayout(formPanelGridLayout);

		{
			// setupSectionTopLabel

			final Label label = createLabel(formPanel, null);
			// The Free edition gets the shorter heading; every other edition's text names the
			// Application License and breaks onto a second line.
			if ( WRUIStartupPlugin.EditionId.BPM_Free == WRUIStartupPlugin.EDITION_ID ) {
				label.setText("Please provide your Username and Password to activate the product:");
			} else {
				label.setText("Please provide your Username and Password to activate the product under\nan Application License:");
			}
			final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			label.setLayoutData(gridData);
		}

		{
			// createFieldsPanel

			final Composite fieldsPanel = new Composite(formPanel, SWT.NONE);
			fieldsPanel.setFont(fieldsPanel.getParent().getFont());
			final GridData fieldsPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
			fieldsPanel.setLayoutData(fieldsPanelGridData);
			final GridLayout fieldsPanelGridLayout = new GridLayout(2, false);
			fieldsPanelGridLayout.verticalSpacing = 5;
			fieldsPanelGridLayout.horizontalSpacing = 5;
			fieldsPanelGridLayout.marginHeight = 0;
			fieldsPanelGridLayout.marginWidth = 0;
			fieldsPanel.setLayout(fieldsPanelGridLayout);

			{
				// setupUsernameLabel

				{
					// add label
					final Label label = createLabel(fieldsPanel, "Username:"); //$NON-NLS-1$
					final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
					label.setLayoutData(gridData);
				}

				{
					// add text field
					fUsernameTextField = createTextField(fieldsPanel);
				}
			}

			{
				// setupPasswordLabel

				{
					// add label
					final Label label = createLabel(fieldsPanel, "Password:"); //$NON-NLS-1$
					final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true);
					label.setLayoutData(gridData);
				}

				{
					// addPassword field
					fPasswordTextField = createTextField(fieldsPanel);
					// Masks the typed characters on screen; getPassword still returns the real
					// text.
					fPasswordTextField.setEchoChar('*');
				}
			}
		}

		{
			// createBottomPanel

			final Composite bottomPanel = new Composite(formPanel, SWT.NONE);
			bottomPanel.setFont(bottomPanel.getParent().getFont());

			final GridData bottomPanelGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			bottomPanel.setLayoutData(bottomPanelGridData);

			final GridLayout bottomPanelGridLayout = new GridLayout( );
			bottomPanelGridLayout.verticalSpacing = 5;
			bottomPanelGridLayout.horizontalSpacing = 5;
			bottomPanelGridLayout.marginHeight = 0;
			bottomPanelGridLayout.marginWidth = 0;
			bottomPanel.setLayout(bottomPanelGridLayout);

			{
				// line 0

				final Composite line0 = new Composite(bottomPanel, SWT.NONE);
				line0.setFont(line0.getParent().getFont());

				final GridData line0GridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
				line0.setLayoutData(line0GridData);

				// Three columns: the prompt label, the registration link, and a spacer that grabs
				// the remaining width so the link stays right next to its label.
				final GridLayout line0GridLayout = new GridLayout(3, false);
				line0GridLayout.verticalSpacing = 5;
				line0GridLayout.horizontalSpacing = 5;
				line0GridLayout.marginHeight = 0;
				line0GridLayout.marginWidth = 0;
				line0.setLayout(line0GridLayout);

				{
					// setupNotRegisteredYetLabel

					// add label for hyperlink
					final Label label = createLabel(line0, null);
					final GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 1, 1);
					label.setLayoutData(gridData);
					label.setText("Not registered yet?");
				}

				{
					// setupCreateAccountHyperlink

					// add hyperlink
					final Hyperlink hyperlink = createHyperlink(line0, "Create your free account.");
					final GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1);
					hyperlink.setLayoutData(gridData);

					// add behavior to hyperlink
					hyperlink.addHyperlinkListener(new HyperlinkAdapter() {	
						public void linkActivated(HyperlinkEvent event) {
							try {	
								// The registration page opens in a browser dialog over this page's
								// shell; any exception from opening it is logged, not rethrown.
								BrowserDialog.openBrowserDialog(hyperlink.getShell(), WRSplashHelper.REGISTER_URL, 1024, 738, "CydeRex - Registration", true); //$NON-NLS-1$
							} catch ( final Throwable e ) {
								WRUIStartupPlugin.logException(e, "com.cyderex.commons.startup");
							}
						}
					});
				}

				{
					// createEmptySpacer

					final Label label  = createLabel(line0, null);			 
					final GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
					label.setLayoutData(gridData);
				}
			}

			{
				// line 1

				final Composite line1 = new Composite(bottomPanel, SWT.NONE);
				line1.setFont(line1.getParent().getFont());

				final GridData line0GridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
				line1.setLayoutData(line0GridData);

				// Two columns: the password link and a spacer that takes the spare width, keeping
				// the link at the left edge.
				final GridLayout line0GridLayout = new GridLayout(2, false);
				line0GridLayout.verticalSpacing = 5;
				line0GridLayout.horizontalSpacing = 5;
				line0GridLayout.marginHeight = 0;
				line0GridLayout.marginWidth = 0;
				line1.setLayout(line0GridLayout);

				{
					// setupForgetPasswordLabel

					// add hyperlink
					final Hyperlink hyperlink = createHyperlink(line1, "Forgot your password?");
					final GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1);
					hyperlink.setLayoutData(gridData);

					// add behavior to hyperlink
					hyperlink.addHyperlinkListener(new HyperlinkAdapter() {	
						public void linkActivated(HyperlinkEvent event) {
							try {	
								// Same pattern as the registration link, using the
								// password-recovery address and its own dialog title.
								BrowserDialog.openBrowserDialog(hyperlink.getShell(), WRSplashHelper.GET_PASSWORD_URL, 1024, 738, "CydeRex - Password", true); //$NON-NLS-1$
							} catch ( final Throwable e ) {
								WRUIStartupPlugin.logException(e, "com.cyderex.commons.startup");
							}
						}
					});
				}

				{
					// createEmptySpacer

					final Label label  = createLabel(line1, null);			 
					final GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
					label.setLayoutData(gridData);
				}
			}
		}

		return formPanel;
	}
}
