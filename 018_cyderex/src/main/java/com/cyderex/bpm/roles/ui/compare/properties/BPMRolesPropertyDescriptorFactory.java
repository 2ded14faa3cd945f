/*
 * Supplies compare-view property descriptors for BPM roles by extending the generic MF descriptor
 * factory, passing it the compare manager at construction.
 */
package com.cyderex.bpm.roles.ui.compare.properties;

import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.commons.mf.ui.compare.properties.MFPropertyDescriptorFactory;

public class BPMRolesPropertyDescriptorFactory extends MFPropertyDescriptorFactory {

  public BPMRolesPropertyDescriptorFactory(IMFCompareManager compareManager) {
    super(compareManager);
  }

  @Override
  public IPropertyDescriptor createCustomAttributeDescriptor(
      ICustomClipboardAttributeDescriptor attributeDescriptor,
      boolean addtitionalProperty) {
    // Hands both arguments to the inherited implementation unchanged, so custom attribute
    // descriptors come out exactly as the base factory builds them.
    return super.createCustomAttributeDescriptor( attributeDescriptor, addtitionalProperty );
  }
  
}
