package com.cyderex.bpm.model;

/**
 * A start or stop measurement (@type) on a sequence flow (@connector).
 */
public interface IMeasurement extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Measurement"; //$NON-NLS-1$
}
