/*
 * Registers activity parameter attributes with the clipboard. Each one has the general model-doc
 * type and the general property type, so it is copied like any plain attribute.
 */
package com.cyderex.bpm.core.operations;

import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;

/**
 * The edit policy of an activity parameter (a process parameter shown to the user of a task):
 * read only or editable.
 */
public class ClipboardActivityParametersAttributeDescriptor extends ClipboardAttributeDescriptor {

	/**
	 * The labels must stay in this order: read only first, editable second.
	 */
	public static final String[] AVAILABLE_PARAMETER_EDIT_POLICIES = { "Read Only", "Editable" }; //$NON-NLS-1$ //$NON-NLS-2$

	public ClipboardActivityParametersAttributeDescriptor(String attributeName, String label) {
		// Only the attribute name and the label vary between instances. The doc type and property
		// type are always the general ones.
		super(attributeName, label, ModelDocAttributeType.GENERAL, AbstractMFClipboardHandler.GENERAL_PROPERTY_TYPE);
	}
}
