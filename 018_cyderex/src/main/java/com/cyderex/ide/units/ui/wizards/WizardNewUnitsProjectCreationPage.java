/*
 * Project name and location page that adds nothing to the Eclipse page it extends.
 */
package com.cyderex.ide.units.ui.wizards;

import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * The name and location page of the new components (units) project wizard.
 */
public class WizardNewUnitsProjectCreationPage extends WizardNewProjectCreationPage {

	public WizardNewUnitsProjectCreationPage(String pageName) {
		super(pageName);
	}
}
