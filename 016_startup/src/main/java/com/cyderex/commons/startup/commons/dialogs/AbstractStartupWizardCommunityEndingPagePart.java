/*
 * Builds the credentials page of the startup wizard's last step. It shows a name and password form
 * with links to register and to recover a password, on top of the shared ending-page layout and
 * Activate button. When activation is attempted, computeCredentialsInfo reads both text fields and
 * asks SerialTypeHelper for a serial, going through error dialogs until it gets one or the attempt
 * ends. Only a non-empty serial yields a CredentialsInfo. createForm sets the text fields, so
 * getName, getPassword, notifyTurnedOn and updateFormStatus need it to have run first.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.WRSplashHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.internal.server.IGetSerialServerResponse;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public abstract class AbstractStartupWizardCommunityEndingPagePart extends
		AbstractStartupWizardEndingPagePart {

	/**
	 * Set once when the class loads, and holds null instead of a blank string.
	 */
	public static final String REGISTER_URL;
	static {
		// The campaign parameter joins edition ID, version and build ID with underscores, so each
		// build sends its own campaign value.
		String registerUrl = "http://www.vendor.example/portal/content/en/create-account?"
				+ "utm_source=RegistrationFromTool"
				+ "&utm_medium=Web"
				+ "&utm_campaign="
				+ WRUIStartupPlugin.EDITION_ID
				+ "_"
				+ ProductUtils.VERSION
				+ "_"
				+ ProductUtils.BUILD_ID;
		// In debug runs the system property activationDebug.REGISTER_URL replaces the built URL;
		// if the property is unset, the built value stays.
		if (Configuration.DEBUG)
			registerUrl = System.getProperty(
					"activationDebug.REGISTER_URL", registerUrl);
		// A blank value, such as a property set only to spaces, is stored as null rather than
		// kept.
		REGISTER_URL = StringUtils.isNotBlank(registerUrl) ? registerUrl : null;
		// Debug runs print the class name and the final URL, one per line, through
		// Engine.printOutCommand.
		if (Configuration.DEBUG) {
			List<String> lines = Lists.newArrayList();
			lines.add(AbstractStartupWizardCommunityEndingPagePart.class.toString());
			lines.add("REGISTER_URL = " + REGISTER_URL);
			Engine.printOutCommand(StringUtils.join(lines,"\n"), true);
		}
	}
	
	
	/**
	 * Error-icon dialog for a failed connection, with a single OK button and a proxy-settings link
	 * whose listener comes from setHyperlinkAdapter; showDialog is the entry point that
	 * getSerialFromPassword uses.
	 */
	public static class MissingConnectionDialog extends IconAndMessageDialog {
		
		public static final String TITLE = "Connection Problem";

		public static final boolean showDialog(IGetSerialServerResponse getSerialServerResponse, Shell shell) {
			if ( "".equals("xxx OLD CODE xxx") ) {

				final boolean[] res = { false };
				
				final MissingConnectionDialog dialog = new MissingConnectionDialog(shell, TITLE);
				dialog.setHyperlinkAdapter(new HyperlinkAdapter() {
					public void linkActivated(HyperlinkEvent e) {
						try {
							res[0] = WRSplashHelper.showConfigureProxyDialog(((Control)(e.widget)).getShell());
							if ( res[0] )
								dialog.okPressed();
						} catch (Throwable ex) {
							Logs.logError(ex, WRUIStartupPlugin.getDefault()
									.getBundle());
						}
					}
				});
				dialog.open();

				return res[0];
				
			}
			else {
				// The warning text is built by WR8CRMServerHandler from the given response;
				// returning false here makes getSerialFromPassword stop and return null instead of
				// retrying.
				String errorMessage = WR8CRMServerHandler.getErrorConnectingMessage(getSerialServerResponse, true);
				MessageDialog.openWarning(shell, "Warning", errorMessage);
				
				return false;
			}
		}

		/**
		 * Shown as the shell title by configureShell.
		 */
		final private String title;
		/**
		 * Read by createMessageArea when the dialog contents are built, so it has to be set before
		 * open().
		 */
		private HyperlinkAdapter hyperlinkAdapter;
		
		private MissingConnectionDialog(Shell parentShell, String title) {
			super(parentShell);
			
			this.title = title;
			
			// make dialog resizable
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		public void setHyperlinkAdapter(HyperlinkAdapter hyperlinkAdapter) {
			this.hyperlinkAdapter = hyperlinkAdapter;
		}

		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(title);
		}

		protected void createButtonsForButtonBar(Composite parent) {
			// create OK button
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		/**
		 * Returns the parent itself rather than a new child, so the rows built by
		 * createMessageArea sit directly in the dialog's own area.
		 */
		protected Control createDialogArea(Composite parent) {
			Composite composite = parent;
			// create message
			createMessageArea(composite);

			return parent;
		}

		protected Control createMessageArea(Composite composite) {
			// The superclass builds the icon and message label and returns their composite; the
			// extra rows below go into that same composite.
			composite = (Composite) super.createMessageArea(composite);
			
			Composite mainComposite = new Composite(composite, SWT.NULL);
			mainComposite.setFont(mainComposite.getParent().getFont());
			// Two columns: the first label spans both, then the second row puts the plain text and
			// the proxy link side by side.
			GridLayout gl = new GridLayout(2, false);
			gl.horizontalSpacing = 0;
			gl.verticalSpacing = 5;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			mainComposite.setLayout(gl);

			GridData gd = null;
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// 300 dialog units, converted to pixels with the dialog font, set the preferred width
			// of the text block.
			gd.widthHint = convertHorizontalDLUsToPixels(300);
			mainComposite.setLayoutData(gd);
			
			{
				Label messageLabel = new Label(mainComposite, getMessageLabelStyle());
				messageLabel.setText("Unable to connect to Internet.");

				gd = new GridData(SWT.FILL, SWT.CENTER, false, true, 2, 1);
				messageLabel.setLayoutData(gd);

				{
					Label hyperlinkLabel = new Label(mainComposite, getMessageLabelStyle());
					hyperlinkLabel.setText("Please check your connection or ");

					gd = new GridData(SWT.FILL, SWT.CENTER, false, true);
					hyperlinkLabel.setLayoutData(gd);
					
					// Only the active foreground color is taken from these settings, so the link
					// is drawn in this display's active hyperlink color.
					HyperlinkSettings hyperlinkSettings = new HyperlinkSettings(mainComposite.getDisplay());
					
					Color activeForeground = hyperlinkSettings
							.getActiveForeground();


					ImageHyperlink hLink = new ImageHyperlink(mainComposite,
							SWT.NULL);
					GridData hLinkGridData = new GridData(SWT.FILL, SWT.CENTER,
							false, true);
					hLink.setLayoutData(hLinkGridData);
					hLink.setFont(hLink.getParent().getFont());
					hLink.setUnderlined(true);
					hLink.setForeground(activeForeground);
					hLink.setText("Configure your Proxy Settings");
					hLink.addHyperlinkListener(hyperlinkAdapter);
				}
			}

			return composite;
		}

		/**
		 * Puts the standard error icon in the dialog's icon column.
		 */
		protected Image getImage() {
			return this.getErrorImage();
		}

	}

	
	AbstractStartupWizardCommunityEndingPagePart(StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}

	/**
	 * Returns null when no serial is obtained; every such path in getSerialFromPassword has
	 * already shown an error or warning dialog.
	 */
	public final CredentialsInfo computeCredentialsInfo(Shell splash) {
		String name = getName();
	    String password = getPassword();
	    String newSerial = getSerialFromPassword(name, password, ProductUtils.VERSION, ProductUtils.BUILD_ID, splash);
	    if ( Strings.isNullOrEmpty(newSerial) )
	    	return null;
	    else
	    	return new CredentialsInfo(name, password, newSerial);
	}

	/**
	 * Created in createForm and null until then, so getName throws a NullPointerException if it is
	 * called before the form exists.
	 */
	private Text fNameTextField;
	
	private String getName() {
		return fNameTextField.getText();
	}

	private Text fPasswordTextField;
	
	private String getPassword() {
		return fPasswordTextField.getText();
	}

	/**
	 * Gives keyboard focus to the name field each time the page is turned on, after the superclass
	 * has dealt with the Back button.
	 */
	void notifyTurnedOn() {
		super.notifyTurnedOn();
		
		fNameTextField.setFocus();
	}
	
	/**
	 * Loops only while the connection dialog asks for a retry. A null response ends with an
	 * Unexpected error dialog. An ok response returns its serial, or shows Unexpected error if
	 * that serial is blank. An error message containing "user", in any letter case, is shown as an
	 * error and ends the call. Any other error goes to MissingConnectionDialog.
	 */
	private static String getSerialFromPassword(String newName, String password,
			String version, String buildId, Shell shell) {

		boolean retry = true;
		
		String newSerial = null;
		
		while ( retry ) {

			// Cleared at the top of each pass, so only an explicit retry from the dialog runs the
			// loop again.
			retry = false;
			
			IGetSerialServerResponse getSerialServerResponse = null;
			// An exception from the request is logged and leaves the response null, which is then
			// handled like no response at all.
			try {
				getSerialServerResponse = SerialTypeHelper.getSerialFromPassword(newName, password, ProductUtils.VERSION, ProductUtils.BUILD_ID);
			} catch (Exception exception) {
				exception.printStackTrace();
				Logs.logError(exception, WRUIStartupPlugin.getDefault()
						.getBundle());
			}
			if ( getSerialServerResponse == null ) {
				newSerial = null;
				break;
			}
			else if ( getSerialServerResponse.isOk() ) {
				newSerial = getSerialServerResponse.getSerial();
				break;
			}
			
			String errorMessage = Strings.nullToEmpty(getSerialServerResponse!=null?getSerialServerResponse.getErrorMessage():null);
			// Lowercased with Locale.US so the match does not depend on the default locale; for
			// example, "Unknown User" matches and is shown as an error without offering the proxy
			// dialog.
			if ( errorMessage.toLowerCase(Locale.US).contains("user") ) {
				MessageDialog.openError(shell, MissingConnectionDialog.TITLE, errorMessage);
				return null;
			}
			else {
				// When the dialog returns true, the loop asks again for a serial with the same
				// name and password.
				if ( !MissingConnectionDialog.showDialog(getSerialServerResponse, shell) )
					return null;
				else
					retry = true;
			}

			
		}

		// Reached by break from the null or ok branches; an ok response whose serial is blank or
		// whitespace also counts as a failure here.
		if ( StringUtils.isBlank(newSerial) ) {
			MessageDialog.openError(shell, "Error", "Unexpected error");
			return null;
		}

		return newSerial;
	}
	
	/**
	 * Once plugins can be loaded, Back, Activate and Cancel are all disabled. Before that,
	 * Activate also needs both name and password to be non-blank; for example, a name made only of
	 * spaces keeps it disabled.
	 */
	void updateFormStatus() {
		final boolean canLoadPlugins = getStartupWizardPart().canLoadPlugins();
		
		final String errorMessage = null;
		
		setErrorMessage(errorMessage);
		getBackButton().setEnabled(!canLoadPlugins);
		getFinishButton().setEnabled(errorMessage==null && !canLoadPlugins && !StringUtils.isBlank(getName()) && !StringUtils.isBlank(getPassword()));
		getCancelButton().setEnabled(!canLoadPlugins);
	}

	@Override
	protected Composite createForm(Composite panel) {
		final Composite formPanel;
		{

			formPanel = new Composite(panel, SWT.NULL);
			formPanel.setFont(formPanel.getParent().getFont());
			{ // layout formPanel
				GridData formPanelGridData = new GridData(SWT.FILL,
						SWT.FILL, true, true, 1, 1);
				formPanel.setLayoutData(formPanelGridData);
				{
					GridLayout formPanelGridLayout = new GridLayout();
					formPanelGridLayout.verticalSpacing = 5;
					formPanelGridLayout.horizontalSpacing = 5;
					formPanelGridLayout.marginHeight = 0;
					formPanelGridLayout.marginWidth = 0;
					formPanel.setLayout(formPanelGridLayout);
				}
			}

			{
				Label label = StartupWizardFields.createLabel(
						formPanel, null);
				label.setText("Please provide your vendor.example credentials to activate the platform");
				GridData gridData = new GridData(SWT.FILL,
						SWT.FILL, true, false, 1, 1);
				label.setLayoutData(gridData);
			}

			{
				final Composite fieldsPanel;
				{
					fieldsPanel = new Composite(formPanel, SWT.NULL);
					fieldsPanel.setFont(fieldsPanel.getParent().getFont());
					{ // layout fieldsPanel
						GridData fieldsPanelGridData = new GridData(SWT.FILL,
								SWT.FILL, true, false, 1, 1);
						fieldsPanel.setLayoutData(fieldsPanelGridData);
						{
							GridLayout fileFieldPanelGridLayout = new GridLayout(2, false);
							fileFieldPanelGridLayout.verticalSpacing = 5;
							fileFieldPanelGridLayout.horizontalSpacing = 5;
							fileFieldPanelGridLayout.marginHeight = 0;
							fileFieldPanelGridLayout.marginWidth = 0;
							fieldsPanel.setLayout(fileFieldPanelGridLayout);
						}
					}

					{
						// Both fields get the shared Enter key listener, so Enter in either field
						// triggers Activate while that button is enabled; these fields are what
						// getName and getPassword read.
						fNameTextField = createUsernameField(fieldsPanel, getEnterKeyListenerAbleToFinishPressed());
						fPasswordTextField = createPasswordField(fieldsPanel, getEnterKeyListenerAbleToFinishPressed());
					}

				}
			}

			{ // body, to fill the vertical space
				final Composite bottomPanel = new Composite(formPanel, SWT.NULL);
				bottomPanel.setFont(bottomPanel.getParent().getFont());
				GridData bottomPanelGridData = new GridData(SWT.FILL,
						SWT.FILL, true, true, 1, 1);
				bottomPanel.setLayoutData(bottomPanelGridData);
				{
					GridLayout bodyPanelGridLayout = new GridLayout();
					bodyPanelGridLayout.verticalSpacing = 5;
					bodyPanelGridLayout.horizontalSpacing = 5;
					bodyPanelGridLayout.marginHeight = 0;
					bodyPanelGridLayout.marginWidth = 0;
					bottomPanel.setLayout(bodyPanelGridLayout);
				}

				{
					// not registered yet?
					{
						Composite line0 = new Composite(bottomPanel, SWT.NULL);
						line0.setFont(line0.getParent().getFont());
						{ // layout line0
							GridData line0GridData = new GridData(SWT.FILL,
									SWT.FILL, true, false, 1, 1);
							line0.setLayoutData(line0GridData);
							{
								// Three columns: label, link, and an empty label that takes the
								// spare width so the first two stay at the left.
								GridLayout line0GridLayout = new GridLayout(3, false);
								line0GridLayout.verticalSpacing = 5;
								line0GridLayout.horizontalSpacing = 5;
								line0GridLayout.marginHeight = 0;
								line0GridLayout.marginWidth = 0;
								line0.setLayout(line0GridLayout);
							}
						}

						{
							Label label = StartupWizardFields.createLabel(
									line0, null);
							GridData gridData = new GridData(SWT.BEGINNING,
									SWT.CENTER, false, true, 1, 1);
							label.setLayoutData(gridData);
							
							label.setText("Not registered yet?");
						}

						final Hyperlink hyperlink = createHyperlink(line0, "Create your free account.");
						{
							GridData gridData = new GridData(SWT.BEGINNING,
									SWT.CENTER, true, true, 1, 1);
							hyperlink.setLayoutData(gridData);
						}
						
						hyperlink.addHyperlinkListener(
								new HyperlinkAdapter() {

									@Override
									public void linkActivated(HyperlinkEvent e) {
										// Opens REGISTER_URL through the inherited
										// performRegister, with the link's shell as parent.
										performRegister(hyperlink.getShell());
									}
									
								});
						
						{
							Label label = StartupWizardFields.createLabel(
									line0, null);
							label.setLayoutData(new GridData(SWT.FILL,
									SWT.BEGINNING, true, false, 1, 1));
							
						}
					}

					// forgot your password?
					{
						Composite line1 = new Composite(bottomPanel, SWT.NULL);
						line1.setFont(line1.getParent().getFont());
						{ // layout line1
							GridData line0GridData = new GridData(SWT.FILL,
									SWT.FILL, true, false, 1, 1);
							line1.setLayoutData(line0GridData);
							{
								// Two columns: the link and an empty label that fills the
								// remaining width.
								GridLayout line0GridLayout = new GridLayout(2, false);
								line0GridLayout.verticalSpacing = 5;
								line0GridLayout.horizontalSpacing = 5;
								line0GridLayout.marginHeight = 0;
								line0GridLayout.marginWidth = 0;
								line1.setLayout(line0GridLayout);
							}
						}

						final Hyperlink hyperlink1 = createHyperlink(line1, "Forgot your password?");
						{
							GridData gridData = new GridData(SWT.BEGINNING,
									SWT.CENTER, true, true, 1, 1);
							hyperlink1.setLayoutData(gridData);
						}
						
						hyperlink1.addHyperlinkListener(
								new HyperlinkAdapter() {

									@Override
									public void linkActivated(HyperlinkEvent e) {
										performForgotYourPassword(hyperlink1.getShell());
									}
									
								});
						
						{
							Label label = StartupWizardFields.createLabel(
									line1, null);
							label.setLayoutData(new GridData(SWT.FILL,
									SWT.BEGINNING, true, false, 1, 1));
							
						}
					}
					

				}

			}
			
		}
		
		return formPanel;
	}

}
