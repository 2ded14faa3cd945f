/*
 * Declares a base type whose only member is an abstract getter for the model element an instance
 * refers to.
 */
package com.cyderex.commons.mf;

public abstract class AbstractFakeConnection {

	public abstract IMFElement getReferencedElement();
	
}
