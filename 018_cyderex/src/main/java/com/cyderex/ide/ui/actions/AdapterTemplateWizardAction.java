/*
 * Sets up the template wizard for adapter units. Only units whose qualified tag name is
 * AdapterUnit qualify, the created file is referenced by the xslFile attribute, and four template
 * styles plus three help ids for the wizard pages are offered.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard;

public class AdapterTemplateWizardAction extends InputAdapterTemplateWizardAction {

  @Override
	protected boolean isAvailable(IUnit unit) {
		// Compares the full qualified name, so a prefixed tag with the same local name does not
		// match.
		String tag = unit.getQName().getQualifiedName();
		return "AdapterUnit".equals(tag);
	}
  
  @Override
	protected String getTitle() {
		return "Adapter Template Wizard";
	}
  
  @Override
	protected String getFileAttributeName() {
		return "xslFile";
	}
  
  @Override
	protected AdapterTemplateWizard.AdapterTemplateStyle[] getAvailableTemplateStyles() {
		return new AdapterTemplateWizard.AdapterTemplateStyle[] {
        AdapterTemplateWizard.AdapterTemplateStyle.INPUT, 
        AdapterTemplateWizard.AdapterTemplateStyle.OUTPUT,
        AdapterTemplateWizard.AdapterTemplateStyle.XML,  
        AdapterTemplateWizard.AdapterTemplateStyle.SOAP_ENVELOPE};
	}

	@Override
	protected String getWebContentFileWizardPageDescription() {
		return "Specify the transformation file to create";
	}
	
	@Override
	protected String[] getPageHelpIds() {
		return new String[] {
				"com.cyderex.ide.ui.ChooseWebContentFileWizardPage",
				"com.cyderex.ide.ui.ChooseAdapterTemplateElementsWizardPage",
				"com.cyderex.ide.ui.ChooseAdapterStyleWizardPage"
		};
	}
}
