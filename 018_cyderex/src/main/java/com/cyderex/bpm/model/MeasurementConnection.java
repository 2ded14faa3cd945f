/*
 * Draws a measurement's link to its sequence flow as a connection that is not a model element; the
 * flow is looked up from the measurement's connector attribute each time it is asked for. Equality
 * and hashing go by measurement identity, so both ends of the diagram yield one connection, and
 * computeType reads the kind from the type attribute.
 */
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
		START("Start"), STOP("Stop"); //$NON-NLS-1$ //$NON-NLS-2$

		/**
		 * The value of the measurement's type attribute.
		 */
		public final String attributeValue;

		private Type(String attributeValue) {
			this.attributeValue = attributeValue;
		}
	}

	public final IMeasurement measurement;

	public MeasurementConnection(IMeasurement measurement) {
		this.measurement = measurement;
	}

	/**
	 * The measured sequence flow (the measurement's connector attribute).
	 */
	@Override
	public IMFElement getReferencedElement() {
		return measurement.getElementById(measurement.valueOf("@connector")); //$NON-NLS-1$
	}

	/**
	 * Connections of the same measurement are the same connection (the diagram builds it on both
	 * of its ends).
	 */
	@Override
	public boolean equals(Object obj) {
		// Compared with ==, not equals, so two distinct measurement objects with equal contents
		// stay different connections.
		return obj instanceof MeasurementConnection && ((MeasurementConnection) obj).measurement == measurement;
	}

	@Override
	public int hashCode() {
		// Identity hash, matching the == test in equals.
		return System.identityHashCode(measurement);
	}

	/**
	 * The type attribute of the measurement: "Stop" gives STOP, anything else START.
	 */
	public static Type computeType(IMeasurement measurement) {
		// A null type also gives START, since equals(null) is false; the match is case-sensitive.
		return Type.STOP.attributeValue.equals(measurement.valueOf("@type")) ? Type.STOP : Type.START; //$NON-NLS-1$
	}
}
