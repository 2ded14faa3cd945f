/*
 * Contract for a JFace wizard that can be given, and give back, a string-keyed context map.
 */
package com.cyderex.commons.startup.commons.wizards;

import java.util.Map;

import org.eclipse.jface.wizard.IWizard;

public interface ISelectionableWizard extends IWizard {

	public void setWizardContext(final Map<String, Object> wizardContext);

	public Map<String, Object> getWizardContext();

}
