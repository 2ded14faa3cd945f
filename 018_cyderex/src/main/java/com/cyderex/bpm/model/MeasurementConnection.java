package com.cyderex.bpm.model;

import com.cyderex.commons.mf.AbstractFakeConnection;
import com.cyderex.commons.mf.IMFElement;

/**
 * The connection drawn from a measurement to the sequence flow it measures. It is not an element
 * of the model: the measurement names the flow in its connector attribute.
 */
public final class MeasurementConnection extends AbstractFakeConnection {

	/**
	 * A start measurement begins on the flow that leads into the measured activity, a stop
	 * measurement ends on the flow that leaves it.
	 */
	public enum Type {
		START, STOP
	}

	public final IMeasurement measurement;

	/**
	 * The id of the measured sequence flow (the measurement's connector attribute).
	 */
	public final String attributeValue;

	public MeasurementConnection(IMeasurement measurement, String attributeValue) {
		this.measurement = measurement;
		this.attributeValue = attributeValue;
	}

	@Override
	public IMFElement getReferencedElement() {
		return measurement.getElementById(attributeValue);
	}

	/**
	 * The type attribute of the measurement: "Stop" gives STOP, anything else START.
	 */
	public static Type computeType(IMeasurement measurement) {
		return "Stop".equals(measurement.valueOf("@type")) ? Type.STOP : Type.START; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
