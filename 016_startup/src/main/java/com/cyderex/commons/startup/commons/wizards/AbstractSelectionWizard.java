/*
 * Base class for selectable JFace wizards that keeps the context map handed in through
 * setWizardContext and returns it unchanged. Subclasses cannot override the context accessors or
 * addPage.
 */
package com.cyderex.commons.startup.commons.wizards;

import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public abstract class AbstractSelectionWizard extends Wizard implements ISelectionableWizard {

	private Map<String, Object> wizardContext;

	@Override
	public final void setWizardContext(final Map<String, Object> wizardContext) {
		this.wizardContext = wizardContext;
	}

	public final Map<String, Object> getWizardContext() {
		return wizardContext;
	}

	public final void addPage(final IWizardPage page) {
		super.addPage(page);
	}

}
