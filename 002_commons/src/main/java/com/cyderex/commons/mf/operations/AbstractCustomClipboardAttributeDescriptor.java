/*
 * Marks a descriptor as ICustomClipboardAttributeDescriptor and passes every constructor argument
 * unchanged to the shared base, adding no state or behaviour of its own.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

public abstract class AbstractCustomClipboardAttributeDescriptor extends
		AbstractClipboardAttributeDescriptor implements
		ICustomClipboardAttributeDescriptor {

	protected AbstractCustomClipboardAttributeDescriptor(String attributeName, boolean isIdRefsType,
			String label, String defaultValue, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		super(attributeName, isIdRefsType, label, defaultValue, docAttributeType, propertyGroup);
	}
}
