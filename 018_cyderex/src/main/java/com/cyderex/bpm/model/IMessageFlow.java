package com.cyderex.bpm.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * A message flow: a child of its source, @to names the target.
 */
public interface IMessageFlow extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "MessageFlow"; //$NON-NLS-1$

	public IMFElement getTarget();
}
