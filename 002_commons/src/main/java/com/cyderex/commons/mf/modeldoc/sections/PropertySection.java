package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

/**
 * The property section contains the selected property of the @model element, along with their description.
 */
public abstract class PropertySection extends AbstractPropertySection {

	/**
	 * This is the section type passed to the superclass and used as the section's name.
	 */
	public static final String TYPE = "PropertySection"; //$NON-NLS-1$

	/**
	 * The two skip flags are forwarded unchanged to the property section base.
	 */
	public PropertySection(ModelDocSheet ownerModelDocSheet, boolean skipEmptyProperty, boolean skipElementWithoutProperty, IModelDocContext modelDocContext) {
		super(TYPE, ownerModelDocSheet, skipEmptyProperty, skipElementWithoutProperty, modelDocContext);
	}

}
