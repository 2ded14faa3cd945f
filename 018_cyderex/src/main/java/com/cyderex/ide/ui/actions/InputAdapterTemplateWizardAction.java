/*
 * Offers the adapter template wizard for unit inputs, supplying the titles, page descriptions,
 * help ids and template styles that the abstract wizard action asks for. The inputXSLFile
 * attribute names the file it works on, and the INPUT style is preselected.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard.AdapterTemplateStyle;

import java.util.Set;

public class InputAdapterTemplateWizardAction extends
		AbstractAdapterTemplateWizardAction {

	@Override
	protected boolean isAvailable(IUnit unit) {
		// The action is offered only for request-response or one-way units whose @inputType is
		// "document". Any other unit tag, or any other input type, returns false.
		String tag = unit.getQName().getQualifiedName();
		if (!("RequestResponseUnit".equals(tag) || "OneWayUnit".equals(tag))
				|| !"document".equals(unit.valueOf("@inputType"))) {
			return false;
		}
		return true;
	}

	@Override
	protected String getTitle() {
		return "Input Adapter Template Wizard";
	}

	@Override
	protected String getFileAttributeName() {
		return "inputXSLFile";
	}

	@Override
	protected AdapterTemplateStyle[] getAvailableTemplateStyles() {
		// The array order is the order the styles are listed in, with INPUT first and XML second.
		return new AdapterTemplateStyle[] {
				AdapterTemplateWizard.AdapterTemplateStyle.INPUT,
				AdapterTemplateWizard.AdapterTemplateStyle.XML };
	}

	@Override
	protected final AdapterTemplateStyle getDefaultTemplateStyle() {
		return AdapterTemplateWizard.AdapterTemplateStyle.INPUT;
	}

	@Override
	protected String getAdapterTemplateElementsWizardPageDescription() {
		return "Choose the entities and the attributes being exported in the application";
	}

	@Override
	protected String getWebContentFileWizardPageDescription() {
		return "Specify the input transformation file to create";
	}

	@Override
	protected String[] getPageHelpIds() {
		return new String[] {
				"com.cyderex.ide.ui.ChooseInputWebContentFileWizardPage",
				"com.cyderex.ide.ui.ChooseInputAdapterTemplateElementsWizardPage",
				"com.cyderex.ide.ui.ChooseAdapterStyleWizardPage" };
	}

	@Override
	protected Set<AdapterTemplateStyle> getAdapterTemplateStyles(Set<AdapterTemplateStyle> adapterTemplateStyles, IUnit unit) {
		// The caller's set is changed in place and then returned. SOAP_ENVELOPE is added only for
		// request-response units that already offer XML. A null set or null unit is passed back
		// unchanged.
		if (adapterTemplateStyles != null && unit!=null && "RequestResponseUnit".equals(unit.getQName().getQualifiedName())
				&& adapterTemplateStyles.contains(AdapterTemplateStyle.XML)) {
			adapterTemplateStyles.add(AdapterTemplateStyle.SOAP_ENVELOPE);
		}
		return adapterTemplateStyles;
	}

}
