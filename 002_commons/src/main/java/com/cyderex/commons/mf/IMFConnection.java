package com.cyderex.commons.mf;

/**
 * A model element that represents an association between two model elements.
 */
public interface IMFConnection extends IMFElement {

	/**
	 * The name of the attribute of the connection element that stores the id
	 * of the model element that acts as the target element for the connection
	 */
	public static final String TO_ATTRIBUTE_NAME = "to"; 
	
}
