/*
 * Descriptor for a password attribute; it adds no fields or behaviour, so its own class type is
 * the only difference from ClipboardAttributeDescriptor.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * Password clipboard attribute descriptor, a specialization of
 * {@link ClipboardAttributeDescriptor}.
 */
public class ClipboardPasswordDescriptor extends ClipboardAttributeDescriptor {

    public ClipboardPasswordDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
        super(attributeName, label, docAttributeType, propertyGroup);
    }

}
