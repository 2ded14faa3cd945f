package com.cyderex.bpm.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.MFBulkPropertySectionFilter;

public class BPMBulkPropertySectionFilter extends MFBulkPropertySectionFilter {
	@Override
	public boolean evaluateModel(IMFElement model) {
		// Accepts every model; subclasses narrow the test.
		return true;
	}
}
