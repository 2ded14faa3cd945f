package com.cyderex.bpm.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFBulkPropertySectionFilter;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;

public class BPMBulkPropertySectionFilter extends MFBulkPropertySectionFilter {
	/**
	 * The section shows for the model whatever the section (subclasses test the model only).
	 */
	@Override
	public final boolean evaluateModelForDescription(IMFElement model, ISectionDescriptor descriptor) {
		return evaluateModel(model);
	}

	public boolean evaluateModel(IMFElement model) {
		// Accepts every model; subclasses narrow the test.
		return true;
	}
}
