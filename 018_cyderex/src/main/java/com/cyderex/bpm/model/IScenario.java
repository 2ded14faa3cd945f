package com.cyderex.bpm.model;

/**
 * A named subset (@flows) of the sequence flows.
 */
public interface IScenario extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Scenario"; //$NON-NLS-1$
}
