/*
 * Contract of a table or view: name, schema and type, its columns, key columns, foreign keys and
 * indexes as raw lists, its database, a refreshed flag and an ignore-indexes switch.
 */
package com.cyderex.commons.db.metadata;

import java.util.List;

public interface ITable {

	String getName();

	void setName(String name);

	String getSchema();

	void setSchema(String schema);

	String getType();

	void setType(String type);

	boolean isView();

	List getColumnList();

	List getPKColumnList();

	List getForeignKeyList();

	List getIndexList();

	void addIndex(IIndex index);

	IDatabase getDatabase();

	void setDatabase(IDatabase db);

	boolean isRefreshed();

	void setRefreshed(boolean isRefreshed);

	void setIgnoreIndexes(boolean ignore);
}
