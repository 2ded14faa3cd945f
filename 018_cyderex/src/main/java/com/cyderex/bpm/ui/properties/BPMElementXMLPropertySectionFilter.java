/*
 * Shows the section only for BPM elements, and only when the system property wr.dev.environment is
 * exactly "true"; every other model, or a missing or different property value, hides it.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.commons.mf.IMFElement;

public final class BPMElementXMLPropertySectionFilter extends
		BPMBulkPropertySectionFilter {
	@Override
	public boolean evaluateModel(IMFElement model) {
		if (!"true".equals(System.getProperty("wr.dev.environment"))) {
	    	return false;
	    }
		return model instanceof IBPMElement;
	}
}
