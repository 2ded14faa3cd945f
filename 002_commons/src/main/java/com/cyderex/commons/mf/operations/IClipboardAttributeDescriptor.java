package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * Describe a clipboard attribute.
 *
 */
public interface IClipboardAttributeDescriptor {
	/**
	 * @return the attribute name
	 */
    public String getAttributeName();
	
	/**
	 * @return true if the attribute value represent a references or a list of references
	 */
	public boolean isIdRefsType();
	
	/**
	 * @return the label for the attribute
	 */
	public String getLabel();
	
	/**
	 * @return the default value for this attribute
	 */
    public String getDefaultValue();
    
	/**
	 * @return returns the attribute type descriptor
	 */
    public ModelDocAttributeType getDocAttributeType();

	/**
	 * @return returns the attribute property group
	 */
    public IPropertyGroup getPropertyGroup();

	/**
	 * @return the attribute implementation class.
	 */
	public Class<? extends IClipboardAttributeDescriptor> getAttributeDescriptorType();
	
	/**
	 * @return true if this attribute can be used by extra search dependencies
	 */
	public boolean canUsedByExtraSearch();
}
