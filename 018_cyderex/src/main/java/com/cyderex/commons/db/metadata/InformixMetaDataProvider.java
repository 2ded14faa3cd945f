/*
 * Adjusts the inherited metadata reading for Informix: schema names equal to "informix" are
 * filtered out of the superclass's list, and both overloads report every column as not
 * auto-incrementing.
 */
package com.cyderex.commons.db.metadata;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The meta data provider for Informix dialect
 */
public class InformixMetaDataProvider extends AbstractMetaDataProvider {

	protected List readSchemaNames() {
		List<String> schemaNames = super.readSchemaNames();
		for (Iterator<String> i = schemaNames.iterator(); i.hasNext();) {
			String name = i.next();
			if (name != null && name.equals("informix")) {
				// Removing through the iterator keeps the loop valid while it edits the same list
				// the superclass returned; every matching entry is removed, not just the first.
				i.remove();
			}
		}
		return schemaNames;
	}
	
	protected boolean isAutoIncrement(ResultSet resultSet, ITable table,
			IColumn col) throws SQLException {
		return false;
	}

	protected boolean isAutoIncrement(ResultSetMetaData rsMetaData, int index,
			ITable table, IColumn col) throws SQLException {
		return false;
	}
}
