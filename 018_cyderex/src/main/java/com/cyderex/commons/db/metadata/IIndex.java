/*
 * Read-only view of an index, except that its owning table can be set.
 */
package com.cyderex.commons.db.metadata;

import java.util.List;

public interface IIndex {

	String getName();

	ITable getParentTable();

	void setParentTable(ITable parentTable);

	boolean isUnique();

	List getColNames();

	String getType();

	IDatabase getDatabase();
}
