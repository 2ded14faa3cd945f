/*
 * Lets the user edit the proxy settings stored in PropertyHelper.INSTANCE, and showDialog reports
 * whether the dialog ended with OK. The two flags are read from the helper when the dialog object
 * is built, and the widgets are filled from the helper when the dialog area is created. The check
 * box listeners update the flags and call updateEnableWidgetsState to grey out the fields that
 * depend on them. Only okPressed writes back, and only the parts the flags select; No and closing
 * the window write nothing.
 */
package com.cyderex.commons.startup.internal.dialogs;

import com.cyderex.commons.startup.internal.helpers.PropertyHelper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for editing the proxy settings (host, port and optional
 * authentication credentials).
 */
public class ConfigureProxyDialog extends TrayDialog {
	/**
	 * Opens the dialog and returns true if the user confirmed it.
	 * 
	 * @param shell
	 *            {@link Shell} the parent.
	 * @return boolean <code>true</code> if the dialog was confirmed,
	 *         <code>false</code> otherwise.
	 */
	public static final boolean showDialog(Shell shell) {
		// open() returns the dialog's return code once it closes. Yes gives Window.OK, No gives
		// Window.CANCEL, and closing the window gives -1 through handleShellCloseEvent; only the
		// first yields true.
		ConfigureProxyDialog dialog = new ConfigureProxyDialog( shell );
		if (dialog.open() == Window.OK) {
			return true;
		}
		return false;
	}

	/**
	 * Snapshot of the stored flag taken when the object is built, before any widget exists; the
	 * listener keeps it in step with the check box and okPressed saves it.
	 */
	private boolean isUseProxy = PropertyHelper.INSTANCE.isUseProxy();
	/**
	 * Kept even while the proxy is off, so checking Use Proxy again shows the earlier
	 * authentication choice unchanged.
	 */
	private boolean useProxyAuthentication = PropertyHelper.INSTANCE.getUseProxyAuthentication();
	private Button useProxyBtn;
	private Label proxyIPLable, proxyPortLable; 
	private Text proxyIPText, proxyPortText;
	private Button useProxyAutBtn;
	private Label proxyAutUsernameLabel, proxyAutPasswordLabel;
	private Text proxyAutUsernameText, proxyAutPasswordText;
	/**
	 * Creates the proxy configuration dialog.
	 *
	 * @param parentShell parent shell
	 */
	private ConfigureProxyDialog(Shell parentShell) {
		super(parentShell);
		// Passing the current style back unchanged leaves the dialog without SWT.RESIZE.
		setShellStyle(getShellStyle()); // default shell style
		setHelpAvailable(false);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The Yes/No labels sit on the standard OK and CANCEL ids, so Yes runs okPressed and No
		// cancels.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, false);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Proxy Configuration");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite)super.createDialogArea(parent);
		
		Composite mainPanel = new Composite( dialogArea, SWT.NONE );
		mainPanel.setFont( mainPanel.getParent().getFont() );
		GridData mainPanelGridData = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1);
		mainPanelGridData.widthHint = 400;
		mainPanel.setLayoutData(mainPanelGridData);
		// Two columns: each label takes the first and its text field the second, while both check
		// boxes span the full row.
		GridLayout mainPanelGridLayout = new GridLayout(2, false);
		mainPanelGridLayout.horizontalSpacing = 6;
		mainPanel.setLayout(mainPanelGridLayout);
		
		this.useProxyBtn = new Button(mainPanel, SWT.CHECK);
		this.useProxyBtn.setFont(parent.getFont());
		this.useProxyBtn.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false, mainPanelGridLayout.numColumns, 1));
		this.useProxyBtn.setText("Use Proxy");
		this.useProxyBtn.setSelection(this.isUseProxy);
		this.useProxyBtn.addSelectionListener(new SelectionListener() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The flag is updated before the refresh because updateEnableWidgetsState reads
				// the flags, not the widgets.
				isUseProxy = useProxyBtn.getSelection();
				updateEnableWidgetsState();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// A default selection is handled exactly like a click.
				widgetSelected(e);
			}
		});	
		this.proxyIPLable = new Label(mainPanel, SWT.NONE);
		this.proxyIPLable.setFont(parent.getFont() );
		this.proxyIPLable.setLayoutData(new GridData( SWT.FILL, SWT.FILL, false, false) );
		this.proxyIPLable.setText("IP:");
		this.proxyIPText = new Text(mainPanel, SWT.BORDER);
		this.proxyIPText.setFont( parent.getFont() );
		this.proxyIPText.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false));
		// Fields are prefilled even when they start disabled, so stored values stay visible and
		// are kept if the user re-enables them.
		this.proxyIPText.setText(PropertyHelper.INSTANCE.getProxyIP());
		this.proxyPortLable = new Label(mainPanel, SWT.NONE);
		this.proxyPortLable.setFont(parent.getFont() );
		this.proxyPortLable.setLayoutData(new GridData( SWT.FILL, SWT.FILL, false, false) );
		this.proxyPortLable.setText("Port:");
		this.proxyPortText = new Text(mainPanel, SWT.BORDER);
		this.proxyPortText.setFont( parent.getFont() );
		this.proxyPortText.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false));
		this.proxyPortText.setText(PropertyHelper.INSTANCE.getProxyPort());
		this.useProxyAutBtn = new Button(mainPanel, SWT.CHECK);
		this.useProxyAutBtn.setFont(parent.getFont());
		this.useProxyAutBtn.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false, mainPanelGridLayout.numColumns, 1));
		this.useProxyAutBtn.setText("Use Authentication");
		this.useProxyAutBtn.setSelection(this.useProxyAuthentication);
		this.useProxyAutBtn.addSelectionListener(new SelectionListener() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				useProxyAuthentication = useProxyAutBtn.getSelection();
				updateEnableWidgetsState();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});	
		this.proxyAutUsernameLabel = new Label(mainPanel, SWT.NONE);
		this.proxyAutUsernameLabel.setFont(parent.getFont() );
		this.proxyAutUsernameLabel.setLayoutData(new GridData( SWT.FILL, SWT.FILL, false, false) );
		this.proxyAutUsernameLabel.setText("Username:");
		this.proxyAutUsernameText = new Text(mainPanel, SWT.BORDER);
		this.proxyAutUsernameText.setFont( parent.getFont() );
		this.proxyAutUsernameText.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false));
		this.proxyAutUsernameText.setText(PropertyHelper.INSTANCE.getProxyUsername());
		this.proxyAutPasswordLabel = new Label(mainPanel, SWT.NONE);
		this.proxyAutPasswordLabel.setFont(parent.getFont() );
		this.proxyAutPasswordLabel.setLayoutData(new GridData( SWT.FILL, SWT.FILL, false, false) );
		this.proxyAutPasswordLabel.setText("Password:");
		// SWT.PASSWORD masks the typed characters; the stored password is still loaded into the
		// field in full.
		this.proxyAutPasswordText = new Text(mainPanel, SWT.BORDER | SWT.PASSWORD);
		this.proxyAutPasswordText.setFont( parent.getFont() );
		this.proxyAutPasswordText.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, false));
		this.proxyAutPasswordText.setText(PropertyHelper.INSTANCE.getProxyPassword());
		// Runs once after every widget exists, since it touches all of them; without it the
		// initial enabled states would ignore the loaded flags.
		updateEnableWidgetsState();
		
		return dialogArea;
	}
	
	
	/**
	 * Host, port and the authentication box depend on Use Proxy alone, and the credential widgets
	 * need both flags. Example: with the proxy off and authentication on, all four credential
	 * widgets are disabled, and the authentication box is disabled but keeps its check mark.
	 */
	private final void updateEnableWidgetsState() {
		this.proxyIPLable.setEnabled(this.isUseProxy);
		this.proxyIPText.setEnabled(this.isUseProxy);
		this.proxyPortLable.setEnabled(this.isUseProxy);
		this.proxyPortText.setEnabled(this.isUseProxy);
		this.useProxyAutBtn.setEnabled(this.isUseProxy);
		this.proxyAutUsernameLabel.setEnabled(this.isUseProxy && this.useProxyAuthentication);
		this.proxyAutUsernameText.setEnabled(this.isUseProxy && this.useProxyAuthentication);
		this.proxyAutPasswordLabel.setEnabled(this.isUseProxy && this.useProxyAuthentication);
		this.proxyAutPasswordText.setEnabled(this.isUseProxy && this.useProxyAuthentication);
	}

	
	@Override
	protected void okPressed() {
		// The proxy flag is always saved. Host, port and the authentication flag are saved only
		// when the proxy is on, and the credentials only when both flags are on. Example: with the
		// proxy on and authentication off, the stored username and password keep their earlier
		// values.
		PropertyHelper.INSTANCE.setUseProxy(this.isUseProxy);
		if (this.isUseProxy) {
			PropertyHelper.INSTANCE.setProxyIP(this.proxyIPText.getText());
			PropertyHelper.INSTANCE.setProxyPort(this.proxyPortText.getText());
			PropertyHelper.INSTANCE.setUseProxyAuthentication(this.useProxyAuthentication);
			if (this.useProxyAuthentication) {
				PropertyHelper.INSTANCE.setProxyUsername(this.proxyAutUsernameText.getText());
				PropertyHelper.INSTANCE.setProxyPassword(this.proxyAutPasswordText.getText());
			}
		}
		// Settings are written first; super.okPressed then sets the OK return code and closes the
		// dialog.
		super.okPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		// Closing from the window frame yields -1 rather than CANCEL; showDialog reports both as
		// false.
		setReturnCode(-1);
		close();
	}
}
