/*
 * Plain descriptor that is never an id-ref type and has a null default, so its toString shows no
 * bracketed default.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

public class ClipboardAttributeDescriptor extends AbstractClipboardAttributeDescriptor {

	public ClipboardAttributeDescriptor(String attributeName,
			String label, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		super(attributeName, false, label, null, docAttributeType, propertyGroup);
	}
}
