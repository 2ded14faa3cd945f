/*
 * Adds nothing to MFPropertyDescriptorFactory; it only gives the business object compare its own
 * type, built with the compare manager it receives.
 */
package com.cyderex.bpm.bo.ui.compare.properties;

import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.properties.MFPropertyDescriptorFactory;

/**
 * The property descriptors of the business object compare: the business object model has no
 * property of its own kind, so every descriptor is built by MFPropertyDescriptorFactory, as for
 * the roles compare.
 */
public class BPMBOPropertyDescriptorFactory extends MFPropertyDescriptorFactory {

	public BPMBOPropertyDescriptorFactory(IMFCompareManager compareManager) {
		super(compareManager);
	}
}
