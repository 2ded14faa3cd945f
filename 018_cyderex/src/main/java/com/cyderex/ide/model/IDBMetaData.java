/*
 * Typed view of temp:DBMetaData, which IDatabase.getDBMetaData returns, listing its schemas,
 * tables, stored procedures and sequences.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The DB meta data: element <temp:DBMetaData> of the web project model.
 */
public interface IDBMetaData extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:DBMetaData";

	List<ISchema> getSchemaList();

	List<ITable> getTableList();

	List<IStoredProcedure> getStoredProcedureList();

	List<ISequence> getSequenceList();
}
