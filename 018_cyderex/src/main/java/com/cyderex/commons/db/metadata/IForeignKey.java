/*
 * Contract for filling one foreign-key column pair: every property can be set and read except the
 * owning table, which can only be set.
 */
package com.cyderex.commons.db.metadata;

public interface IForeignKey {

	String getName();

	void setName(String name);

	String getLocalColumnName();

	void setLocalColumnName(String localColumnName);

	String getForeignSchemaName();

	void setForeignSchemaName(String foreignSchemaName);

	String getForeignTableName();

	void setForeignTableName(String foreignTableName);

	String getForeignColumnName();

	void setForeignColumnName(String foreignColumnName);

	void setParentTable(ITable parentTable);
}
