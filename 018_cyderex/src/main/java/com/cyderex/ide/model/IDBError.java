package com.cyderex.ide.model;

/**
 * The DB error: element <temp:DBError> of the web project model.
 */
public interface IDBError extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:DBError";
}
