package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

/**
 * The details section is the section that contains detailed description of @model elements, typical of the sheet.
 */
public abstract class DetailsSection extends AbstractPropertySection {


	/**
	 * This is the section type passed to the superclass and used as the section's name.
	 */
	public static final String TYPE = "DetailsSection"; //$NON-NLS-1$

	/**
	 * The two skip flags are forwarded unchanged to the property section base.
	 */
	public DetailsSection(ModelDocSheet ownerModelDocSheet, boolean skipEmptyProperty, boolean skipElementWithoutProperty, IModelDocContext modelDocContext) {
		super(TYPE, ownerModelDocSheet, skipEmptyProperty, skipElementWithoutProperty, modelDocContext);
	}

}
