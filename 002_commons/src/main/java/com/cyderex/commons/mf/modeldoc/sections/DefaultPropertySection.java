/*
 * Builds the property section of a model sheet: a titled div holding one property card for the
 * given model, with the hide flags taken from the sheet-wide property configuration.
 */
package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;

public abstract class DefaultPropertySection extends PropertySection {

	public DefaultPropertySection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(ownerModelDocSheet, ModelDocSheet.PropertySectionConfiguration.PROPERTY_SECTION_HIDE_EMPTY_PROPERTY, ModelDocSheet.PropertySectionConfiguration.PROPERTY_SECTION_HIDE_ELEMENT_WITHOUT_PROPERTIES, modelDocContext);
		AbstractContainer propertySection = addDiv(sectionType);
		propertySection.addTitle("Property Section");
		// The card has no title and no main model, so it describes the model on its own.
		addPropertyCard(null, sectionType, model, null, true, propertySection, null);
	}

}
