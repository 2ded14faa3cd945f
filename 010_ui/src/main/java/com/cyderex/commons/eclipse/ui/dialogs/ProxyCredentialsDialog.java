/*
 * Lets Apache Commons HttpClient ask the user for proxy credentials through a modal JFace dialog.
 * newProvider returns a CredentialsProvider whose getCredentials delegates to the static
 * getCredentials, which runs askForAuthentication on the SWT UI thread: directly if the calling
 * thread already owns a Display, otherwise through syncExec on the default Display, which blocks
 * the caller until the dialog closes. The dialog stores credentials only when OK is pressed, so
 * cancelling or closing the window hands null back to HttpClient.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog to prompt for username and password.
 */
public final class ProxyCredentialsDialog extends Dialog {
	public static CredentialsProvider newProvider() {
		return new CredentialsProviderImpl();
	}

	/**
	 * The port and proxy flag are accepted but not used; the scheme's realm becomes the message
	 * shown under the host name.
	 */
	private static Credentials askForAuthentication(AuthScheme scheme, String host,
			int port, boolean proxy) {
		ProxyCredentialsDialog ui = new ProxyCredentialsDialog(null, host, scheme.getRealm());
		// open() blocks because the constructor set block-on-open, so getCredentials reads the
		// result only after the user has closed the dialog.
		ui.open();
		return ui.getCredentials();
	}

	private String host;
	private String message;
	private Credentials credentials;
	private Text passwordField;
	private Text usernameField;

	private ProxyCredentialsDialog(Shell parentShell, String host, String message) {
		super(parentShell);
		this.host = host;
		this.message = message;
		setBlockOnOpen(true);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Proxy Authentication Required");
	}

	@Override
	public void create() {
		super.create();
		// Runs after super.create(), because that call builds the dialog area and assigns
		// usernameField; before it the field is still null.
		usernameField.selectAll();
		usernameField.setFocus();
	}

	/**
	 * Creates the dialog area with the connection message and the username
	 * and password fields.
	 * 
	 * @param parent
	 *            the parent composite to contain the dialog area
	 * @return the dialog area control
	 */
	protected Control createDialogArea(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Three columns per row: a caption label, the entry field, and an empty filler label.
		layout.numColumns = 3;
		main.setLayout(layout);
		main.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(main, SWT.WRAP);
		// With host "proxy" and realm "corp" the label reads "Connect to: proxy", a blank line,
		// then " corp".
		String text = String.format("Connect to: %s\n\n %s", host, message);
		label.setText(text);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		label.setLayoutData(data);

		createUsernameFields(main);
		createPasswordFields(main);

		return main;
	}

	private void createPasswordFields(Composite parent) {
		new Label(parent, SWT.NONE).setText("Password:");
		this.passwordField = new Text(parent, SWT.PASSWORD | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.ENTRY_FIELD_WIDTH);
		passwordField.setLayoutData(data);
		// The empty label fills the third column so that the next row starts again at the first
		// column.
		new Label(parent, SWT.NONE);
	}

	private void createUsernameFields(Composite parent) {
		new Label(parent, SWT.NONE).setText("Username:");
		this.usernameField = new Text(parent, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.ENTRY_FIELD_WIDTH);
		usernameField.setLayoutData(data);
		new Label(parent, SWT.NONE);
	}

	/**
	 * Returns the credentials object
	 * 
	 * @return the credentials object
	 */
	private Credentials getCredentials() {
		return credentials;
	}

	@Override
	protected void okPressed() {
		// The text is read before super.okPressed(), which closes the dialog and disposes its
		// widgets.
		this.credentials = new UsernamePasswordCredentials(usernameField
				.getText(), passwordField.getText());
		super.okPressed();
	}

	private static final Credentials getCredentials(final AuthScheme scheme,
			final String host, final int port, final boolean proxy) {
		// A local class carries the result out of the Runnable, since run() cannot assign to a
		// local variable of the enclosing method.
		class UIOperation implements Runnable {
			public Credentials authentication;

			public void run() {
				authentication = askForAuthentication(scheme, host, port, proxy);

			}
		}
		UIOperation uio = new UIOperation();
		// A non-null current Display means this thread is a UI thread, so the dialog can be opened
		// in place.
		if (Display.getCurrent() != null) {
			uio.run();
		}else {
			Display.getDefault().syncExec(uio);
		}

		return uio.authentication;
	}
	
	private static final class CredentialsProviderImpl implements
			CredentialsProvider {
		/**
		 * Cancelling yields null here rather than a CredentialsNotAvailableException.
		 */
		public Credentials getCredentials(AuthScheme scheme, String host,
				int port, boolean proxy) throws CredentialsNotAvailableException {
			return ProxyCredentialsDialog.getCredentials(scheme, host, port,
					proxy);
		}
	}
}
