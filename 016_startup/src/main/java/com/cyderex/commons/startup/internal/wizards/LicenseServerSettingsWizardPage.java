package com.cyderex.commons.startup.internal.wizards;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;
import com.cyderex.commons.startup.internal.server.WR8CRMServerHandler;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class LicenseServerSettingsWizardPage extends ConnectionWizardPage {

	/**
	 * @param newTitle
	 * @param description
	 * @param wizardContext
	 */
	protected LicenseServerSettingsWizardPage(String newTitle,
			String description, Map<String,Object> wizardContext) {
		super(newTitle, description, wizardContext);
	}

	protected ServerSettingsPanel createServerSettingsPanel(Composite parent) {
		// Passes false as the panel flag, where CRMServerSettingsWizardPage passes true.
		final ServerSettingsPanel panel = new ServerSettingsPanel(parent, this, false);
        return panel;
	}
	
	public void setVisible(boolean visible) {
		// Every time the page is shown, the configuration switches to the local license server
		// (floating) mode and the license server handler is installed, both before the superclass
		// makes the page visible.
		if(visible){
			Configuration conf = getConfiguration();
			conf.resetWorkingMode();
			PropertyHelper.INSTANCE.setWorkingMode(Configuration.WorkingMode.LocalServer);
			setServerHandler(WR8CRMServerHandler.build());
		}
		super.setVisible(visible);
	}

}
