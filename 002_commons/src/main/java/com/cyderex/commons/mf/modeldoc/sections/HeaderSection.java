package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

/**
 * The header section of a page contains a description of the @model element that is been explained, not including the description of its structure.
 * In order words, the header section carries the overview information typical of the @model element of that page.
 */
public abstract class HeaderSection extends AbstractSection {

	/**
	 * This is the section type passed to the superclass and used as the section's name.
	 */
	public static final String TYPE = "HeaderSection"; //$NON-NLS-1$

	public HeaderSection(ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super(TYPE, ownerModelDocSheet, modelDocContext);
	}

}
