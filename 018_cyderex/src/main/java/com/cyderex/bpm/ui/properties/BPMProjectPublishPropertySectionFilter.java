/*
 * Shows the publish section only when an engine configuration exists and its serial type is set
 * and is not BPM_FREE; a missing configuration or a missing serial type hides it.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.SerialType;

public class BPMProjectPublishPropertySectionFilter extends BPMBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model) {
		Configuration conf = Engine.getCurrentConfiguration();
		if (conf != null) {
			SerialType serialType = conf.getSerialType();
			if (serialType != null && serialType != SerialType.BPM_FREE) {
				return true;
			}
		}
		return false;
	}
}
