/*
 * Wraps a Measurement element and swaps in its own update strategy for the default.
 * BPMModelInitializer also indexes Measurement elements by their connector attribute and gives
 * them a dedicated clipboard handler.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.core.operations.MeasurementUpdateStrategy;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Measurement element (IMeasurement).
 */
public class Measurement extends BPMElement implements IMeasurement {

	public static final QName QNAME = getQName("Measurement");

	private static final Class<IMeasurement> PUBLIC_TYPE = IMeasurement.class;

	public Measurement(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IMeasurement> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Deleting a start measurement also deletes the measurements that depend on it.
	 */
	@Override
	public IMFUpdateStrategy<? extends IMFElement> getUpdateStrategy() {
		// The one shared INSTANCE serves every measurement, so the strategy object is shared and
		// not created per element.
		return MeasurementUpdateStrategy.INSTANCE;
	}
}
