package com.cyderex.ide.model;

/**
 * The stored procedure: element <temp:StoredProcedure> of the web project model.
 */
public interface IStoredProcedure extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:StoredProcedure";
}
