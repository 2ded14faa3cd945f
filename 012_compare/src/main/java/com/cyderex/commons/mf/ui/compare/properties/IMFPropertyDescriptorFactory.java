/*
 * Builds the property descriptors shown in a compare view, either from clipboard attribute
 * descriptors or from a plain id and label, plus ready-made descriptors for the id and name
 * attributes.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;

public interface IMFPropertyDescriptorFactory {

	IPropertyDescriptor createAttributeDescriptor(IClipboardAttributeDescriptor attributeDescriptor, boolean enabled);
	
	IPropertyDescriptor createPasswordDescriptor(IClipboardAttributeDescriptor attributeDescriptor, boolean enabled);

	IPropertyDescriptor createTextDescriptor(String id, String labelText, boolean enabled);
	
	/**
	 * May return null, in which case MFPropertyDescriptorFactory falls back to a plain attribute
	 * descriptor.
	 */
	IPropertyDescriptor createCustomAttributeDescriptor(ICustomClipboardAttributeDescriptor attributeDescriptor, boolean enabled);
	
	
	IPropertyDescriptor getIdDescriptor();
	
	IPropertyDescriptor getNameDescriptor();
	
}
