/*
 * Supplies the connection wizard's settings panel for the CRM server page, built with true as the
 * third constructor argument where the license server page passes false.
 */
package com.cyderex.commons.startup.internal.wizards;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class CRMServerSettingsWizardPage extends ConnectionWizardPage {

	/**
	 * @param newTitle
	 * @param description
	 * @param wizardContext
	 */
	protected CRMServerSettingsWizardPage(String newTitle,
			String description, Map<String,Object> wizardContext) {
		super(newTitle, description, wizardContext);
	}

	protected ServerSettingsPanel createServerSettingsPanel(Composite parent) {
		ServerSettingsPanel panel = new ServerSettingsPanel(parent,this, true);
        return panel;
	}

}
