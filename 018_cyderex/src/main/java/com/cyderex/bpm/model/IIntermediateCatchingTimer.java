/*
 * Catching timer event that holds a list of trigger elements instead of an expression.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * IntermediateCatchingTimer element of a process model.
 */
public interface IIntermediateCatchingTimer extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingTimer"; //$NON-NLS-1$

	public List<ITrigger> getTriggerList();
}
