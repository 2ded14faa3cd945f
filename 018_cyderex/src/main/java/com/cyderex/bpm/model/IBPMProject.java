/*
 * Root element of a process diagram that joins the framework root contract with the process
 * element contract, and is the entry point to its pools, scenarios and graphical embedded
 * processes.
 */
package com.cyderex.bpm.model;

import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

/**
 * Root of a process diagram file (*.bpm).
 */
public interface IBPMProject extends IMFRootElement, IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "BPMProject"; //$NON-NLS-1$

	public List<IPool> getPoolList();

	public List<IPool> getGraphPoolList();

	public List<IScenario> getScenarioList();

	public List<IEmbeddedProcess> getAllGraphicalEmbeddedProcessList();
}
