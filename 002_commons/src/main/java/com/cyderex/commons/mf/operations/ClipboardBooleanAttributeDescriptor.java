/*
 * Describes a boolean attribute whose default is stored as the string "true" or "false" produced
 * by Boolean.toString. It is never an id-ref type.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

public class ClipboardBooleanAttributeDescriptor extends AbstractClipboardAttributeDescriptor {

	public ClipboardBooleanAttributeDescriptor(String attributeName,
			String label, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		// Without an explicit default, the stored default is "false".
		super(attributeName, false, label, Boolean.toString(false), docAttributeType, propertyGroup);
	}

	public ClipboardBooleanAttributeDescriptor(String attributeName,
			String label, boolean defaultValue, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		super(attributeName, false, label, Boolean.toString(defaultValue), docAttributeType, propertyGroup);
	}
}
