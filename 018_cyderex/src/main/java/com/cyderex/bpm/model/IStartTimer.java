/*
 * Declares the timer start event type, a generic start event whose triggers are listed by
 * getTriggerList.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * StartTimer element of a process model.
 */
public interface IStartTimer extends IGenericStartEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "StartTimer"; //$NON-NLS-1$

	public List<ITrigger> getTriggerList();
}
