/*
 * Filter that admits a measurement only when its computed connection type equals the type given at
 * construction. The model is cast to IMeasurement, so a model of any other type throws
 * ClassCastException.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.bpm.model.MeasurementConnection;
import com.cyderex.commons.mf.IMFElement;

public class AbstractMeasurementPropertySectionFilter extends BPMBulkPropertySectionFilter  {
	
	private final MeasurementConnection.Type type;

	public AbstractMeasurementPropertySectionFilter(MeasurementConnection.Type type) {
		this.type = type;
	}

	@Override
	public final boolean evaluateModel(IMFElement model) {
		if (MeasurementConnection.computeType((IMeasurement) model) == type) {
			return true;
		}
		return false;
	}
}
