/*
 * Credentials page on which the user types a username, password and serial to activate the
 * platform. Each time it is turned on it refills the three fields from the credentials the wizard
 * stored at creation and focuses the username. updateFormStatus validates the typed name and
 * serial, shows the error, and enables Finish only when all three fields are non-blank and plugins
 * cannot load yet. getCredentialsInfo builds the result from the current field texts. The form
 * stacks an intro label, a two-column grid of fields and a bottom panel with links to create an
 * account and to recover a password.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.SerialTypeHelper;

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

public final class StartupWizardNPSPagePart extends AbstractStartupWizardProfessionalEndingPagePart {
	
	/**
	 * Assigned only in createForm; notifyTurnedOn and the getters use these fields, so the form
	 * must be built before the page is turned on.
	 */
	private Text fNameTextField;
	private Text fPasswordTextField;
	private Text fSerialTextField;
	
	/*
	 * Constructor
	 */
	StartupWizardNPSPagePart(StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}

	@Override
	void notifyTurnedOn() {
		super.notifyTurnedOn();
		CredentialsInfo oldCredentialsInfo = getStartupWizardPart().getOldCredentialsInfo();
		// Every turn-on replaces text typed on an earlier visit with the stored values.
		fNameTextField.setText(oldCredentialsInfo.name);
		fPasswordTextField.setText(oldCredentialsInfo.password);
		fSerialTextField.setText(oldCredentialsInfo.serial);
		// Focus goes to the username field, the first of the three rows.
		fNameTextField.setFocus();
	}
	
	private String getName() {
		return fNameTextField.getText();
	}
	
	private String getPassword() {
		return fPasswordTextField.getText();
	}
	
	private String getSerial() {
		return fSerialTextField.getText();
	}
	
	@Override
	void updateFormStatus() {

		boolean canLoadPlugins = getStartupWizardPart().canLoadPlugins();

		// Only the name and serial go to the validator; the password is checked below for
		// blankness alone.
		String errorMessage = SerialTypeHelper.validateSerial(getName(), getSerial());

		// update error message
		setErrorMessage(errorMessage);

		// set enablement
		getBackButton().setEnabled(!canLoadPlugins);
		// Example: a valid name and serial with a password of three spaces gives a null error
		// message, but isBlank on the password keeps Finish disabled.
		getFinishButton().setEnabled(
			errorMessage == null
			&& !canLoadPlugins 
			&& !StringUtils.isBlank(getName()) 
			&& !StringUtils.isBlank(getPassword())
			&& !StringUtils.isBlank(getSerial()));
		// Back and Cancel follow canLoadPlugins alone, so they stay enabled while the inputs are
		// invalid and are disabled once plugins can load.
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
				// One column, so the intro label, fields panel and bottom panel stack as three
				// rows.
				GridLayout formPanelGridLayout = new GridLayout();
				formPanelGridLayout.verticalSpacing = 5;
				formPanelGridLayout.horizontalSpacing = 5;
				formPanelGridLayout.marginHeight = 0;
				formPanelGridLayout.marginWidth = 0;
				formPanel.setLayout(formPanelGridLayout);
			}
			// intro label (row:1)
			Label introLabel = StartupWizardFields.createLabel(formPanel,
				"Please provide your cyderex.com credentials and product serial to activate the platform");
			{
				GridData introLabelGridData = new GridData();
				introLabelGridData.horizontalAlignment = SWT.FILL;
				introLabelGridData.grabExcessHorizontalSpace = true;
				// The intro label sits at the top and grabs no height, so the spare vertical space
				// goes to the bottom panel, the only row that grabs it.
				introLabelGridData.verticalAlignment = SWT.BEGINNING;
				introLabelGridData.grabExcessVerticalSpace = false;
				introLabel.setLayoutData(introLabelGridData);
			}
			// fields panel (row:2)
			Composite fieldsPanel = new Composite(formPanel, SWT.NONE);
			{
				// set font
				fieldsPanel.setFont(fieldsPanel.getParent().getFont());
				GridData fieldsPanelGridData = new GridData();
				fieldsPanelGridData.horizontalAlignment = SWT.FILL;
				fieldsPanelGridData.grabExcessHorizontalSpace = true;
				fieldsPanelGridData.verticalAlignment = SWT.FILL;
				// The fields panel keeps its natural height and does not stretch.
				fieldsPanelGridData.grabExcessVerticalSpace = false;
				fieldsPanel.setLayoutData(fieldsPanelGridData);
				{
					// Two columns of unequal width: each create-field call adds a label and then a
					// text, filling one row, so the three calls give three rows.
					GridLayout fieldsPanelGridLayout = new GridLayout(2, false);
					fieldsPanelGridLayout.verticalSpacing = 5;
					fieldsPanelGridLayout.horizontalSpacing = 5;
					fieldsPanelGridLayout.marginHeight = 0;
					fieldsPanelGridLayout.marginWidth = 0;
					fieldsPanel.setLayout(fieldsPanelGridLayout);
				}
				// username field (row:1)
				fNameTextField = createUsernameField(fieldsPanel, getEnterKeyListenerAbleToFinishPressed());
				// password field (row:2)
				fPasswordTextField = createPasswordField(fieldsPanel, getEnterKeyListenerAbleToFinishPressed());
				// serial field (row:3)
				fSerialTextField = createSerialField(fieldsPanel, getEnterKeyListenerAbleToFinishPressed());
			}
			// bottom panel (row:3)
			Composite bottomPanel = new Composite(formPanel, SWT.NONE);
			{
				// set font
				bottomPanel.setFont(bottomPanel.getParent().getFont());
				GridData bottomPanelGridData = new GridData();
				bottomPanelGridData.horizontalAlignment = SWT.FILL;
				bottomPanelGridData.grabExcessHorizontalSpace = true;
				bottomPanelGridData.verticalAlignment = SWT.FILL;
				// The bottom panel grabs the spare vertical space left by the intro label and the
				// fields.
				bottomPanelGridData.grabExcessVerticalSpace = true;
				bottomPanel.setLayoutData(bottomPanelGridData);
				{
					GridLayout bottomPanelGridLayout = new GridLayout();
					bottomPanelGridLayout.verticalSpacing = 5;
					bottomPanelGridLayout.horizontalSpacing = 5;
					bottomPanelGridLayout.marginHeight = 0;
					bottomPanelGridLayout.marginWidth = 0;
					bottomPanel.setLayout(bottomPanelGridLayout);
				}
				// account line (row:1)
				Composite accountLine = new Composite(bottomPanel, SWT.NONE);
				{
					// set font
					accountLine.setFont(accountLine.getParent().getFont());
					GridData accountLineGridData = new GridData();
					accountLineGridData.horizontalAlignment = SWT.FILL;
					accountLineGridData.grabExcessHorizontalSpace = true;
					accountLineGridData.verticalAlignment = SWT.FILL;
					accountLineGridData.grabExcessVerticalSpace = false;
					accountLine.setLayoutData(accountLineGridData);
					{
						// Two columns put the "Not registered yet?" label and the create-account
						// link side by side.
						GridLayout accountLineGridLayout = new GridLayout(2, false);
						accountLineGridLayout.verticalSpacing = 5;
						accountLineGridLayout.horizontalSpacing = 5;
						accountLineGridLayout.marginHeight = 0;
						accountLineGridLayout.marginWidth = 0;
						accountLine.setLayout(accountLineGridLayout);
					}
					// "not registered yet" label
					Label notRegisteredLabel = StartupWizardFields.createLabel(accountLine, null);
					{
						GridData notRegisteredLabelGridData = new GridData();
						notRegisteredLabelGridData.horizontalAlignment = SWT.BEGINNING;
						notRegisteredLabelGridData.grabExcessHorizontalSpace = false;
						notRegisteredLabelGridData.verticalAlignment = SWT.CENTER;
						notRegisteredLabelGridData.grabExcessVerticalSpace = true;
						notRegisteredLabel.setLayoutData(notRegisteredLabelGridData);
					}
					// The label was created with null text, so its text is set here.
					notRegisteredLabel.setText("Not registered yet?");
					// create account link
					final Hyperlink createAccountLink = createHyperlink(accountLine, "Create your free account.");
					{
						GridData createAccountGridData = new GridData();
						createAccountGridData.horizontalAlignment = SWT.BEGINNING;
						createAccountGridData.grabExcessHorizontalSpace = true;
						createAccountGridData.verticalAlignment = SWT.CENTER;
						createAccountGridData.grabExcessVerticalSpace = true;
						createAccountLink.setLayoutData(createAccountGridData);
					}
					// The link variable is final so the anonymous listener can reach it;
					// activation calls performRegister with the shell that holds the link.
					createAccountLink.addHyperlinkListener(new HyperlinkAdapter() {
						public void linkActivated(HyperlinkEvent e) {
							AbstractStartupWizardEndingPagePart.performRegister(createAccountLink.getShell());
						}
					});
				}
				// password line (row:2)
				Composite passwordLine = new Composite(bottomPanel, SWT.NONE);
				{
					// set font
					passwordLine.setFont(passwordLine.getParent().getFont());
					GridData passwordLineGridData = new GridData();
					passwordLineGridData.horizontalAlignment = SWT.FILL;
					passwordLineGridData.grabExcessHorizontalSpace = true;
					passwordLineGridData.verticalAlignment = SWT.FILL;
					passwordLineGridData.grabExcessVerticalSpace = false;
					passwordLine.setLayoutData(passwordLineGridData);
					{
						// Two columns: the forgot-password link, then an empty label that fills
						// the rest of the line.
						GridLayout passwordLineGridLayout = new GridLayout(2, false);
						passwordLineGridLayout.verticalSpacing = 5;
						passwordLineGridLayout.horizontalSpacing = 5;
						passwordLineGridLayout.marginHeight = 0;
						passwordLineGridLayout.marginWidth = 0;
						passwordLine.setLayout(passwordLineGridLayout);
					}
					// forgot password link
					final Hyperlink forgotPasswordLink = createHyperlink(passwordLine, "Forgot your password?");
					{
						GridData forgotPasswordGridData = new GridData();
						forgotPasswordGridData.horizontalAlignment = SWT.BEGINNING;
						forgotPasswordGridData.grabExcessHorizontalSpace = true;
						forgotPasswordGridData.verticalAlignment = SWT.CENTER;
						forgotPasswordGridData.grabExcessVerticalSpace = true;
						forgotPasswordLink.setLayoutData(forgotPasswordGridData);
					}
					// As with the account link, the final variable gives the listener the link's
					// shell for performForgotYourPassword.
					forgotPasswordLink.addHyperlinkListener(new HyperlinkAdapter() {
						public void linkActivated(HyperlinkEvent e) {
							AbstractStartupWizardEndingPagePart.performForgotYourPassword(forgotPasswordLink.getShell());
						}
					});
					// label
					StartupWizardFields.createLabel(passwordLine, null).setLayoutData(
						new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				}
			}
		}
		return formPanel;
	}
	
	@Override
	public CredentialsInfo getCredentialsInfo() {
		// A new object is built on each call from the current field texts, so it reflects edits
		// made after notifyTurnedOn.
		return new CredentialsInfo(getName(), getPassword(), getSerial());
	}
	
}
