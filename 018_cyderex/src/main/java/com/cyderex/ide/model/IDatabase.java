/*
 * Typed view of a db:Database, giving its single temp:DBMetaData and temp:DBError elements.
 */
package com.cyderex.ide.model;

/**
 * The database: element <db:Database> of the web project model.
 */
public interface IDatabase extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "db:Database";

	IDBMetaData getDBMetaData();

	IDBError getDBError();
}
