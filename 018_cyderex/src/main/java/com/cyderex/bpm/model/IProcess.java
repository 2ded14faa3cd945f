/*
 * Declares the common process type, which gives access to its parameters element.
 */
package com.cyderex.bpm.model;

/**
 * A process: a pool, or the process of an embedded subprocess.
 */
public interface IProcess extends IBPMElement {

	public IParameters getParameters();
}
