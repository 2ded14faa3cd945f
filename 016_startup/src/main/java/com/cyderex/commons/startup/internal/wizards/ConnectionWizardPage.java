package com.cyderex.commons.startup.internal.wizards;

import com.cyderex.commons.startup.internal.server.IServerHandler;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/**
 * The Class ConnectionWizardPage.
 */
abstract class ConnectionWizardPage extends AbstractActivationWizardPage {
	
	/** The form panel. */
	private ServerSettingsPanel formPanel;

	/**
	 * Instantiates a new connection wizard page.
	 * 
	 * @param pageName
	 *            the page name
	 */
	public ConnectionWizardPage(final String pageName) {
		super(pageName);
	}

	/**
	 * Instantiates a new connection wizard page.
	 * 
	 * @param newTitle the new title
	 * @param description the description
	 * @param wizardContext the wizard context
	 */
	public ConnectionWizardPage(String newTitle, final String description, Map<String, Object> wizardContext) {
		super(newTitle, description, wizardContext);
		// Kept so resetMessage can restore this description after an error.
		setActivationDescription(description);
	}

	/**
	 * Creates the server settings panel.
	 * 
	 * @param parent the parent
	 * @return the server settings panel
	 */
	protected abstract ServerSettingsPanel createServerSettingsPanel(Composite parent);

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public final void createControl(Composite parent) {
		initializeDialogUnits(parent);
		formPanel = createServerSettingsPanel(parent);
		// Complete from the start: connection settings need no acceptance step.
		setPageComplete(true);
		setErrorMessage(null);
		setMessage(null);
		setControl(formPanel);
	}

	/**
	 * Gets the form panel.
	 * 
	 * @return the form panel
	 */
	protected final ServerSettingsPanel getFormPanel() {
		return formPanel;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		// The form is refilled from the handler each time the page is shown, so it reflects the
		// handler's current values.
		if (visible)
			formPanel.reFillForm();
		super.setVisible(visible);
	}

	/**
	 * Copies the form settings into the server handler and connects to the server.
	 * 
	 * @return true, if successful
	 */
	public final boolean connect() {
		resetMessage();

		// Order matters: form values go into the handler first, then its properties are updated,
		// then the request is sent. Only a WR8CRMServerHandler gets updateProperties.
		formPanel.fillServerHandler();
		
		IServerHandler<?, ?> serverHandler = getServerHandler();
		if (serverHandler instanceof WR8CRMServerHandler) {
			((WR8CRMServerHandler) serverHandler).updateProperties();
		}
		
		Object[] data = getRequestDatas();
		return connect(serverHandler, data);
	}

	/**
	 * Gets the request data: none unless the page says which request to send.
	 * 
	 * @return the request data
	 */
	protected Object[] getRequestDatas() {
		return null;
	}
}
