/*
 * Declares the message flow type; getTarget hands back the target element typed only as a generic
 * IBPMElement.
 */
package com.cyderex.bpm.model;

/**
 * A message flow: a child of its source, @to names the target.
 */
public interface IMessageFlow extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "MessageFlow"; //$NON-NLS-1$

	public IBPMElement getTarget();
}
