/*
 * Contract a metadata provider uses to fill a column. Only name, type, numeric type, size, scale
 * and the primary-key flag can be read back through it; the other properties are set-only here and
 * are read through Column.
 */
package com.cyderex.commons.db.metadata;

public interface IColumn {

	String getName();

	void setName(String name);

	String getType();

	void setType(String type);

	int getSQLTypeId();

	void setSQLTypeId(int sqlTypeId);

	int getSize();

	void setSize(int size);

	int getDecimalDigits();

	void setDecimalDigits(int decimalDigits);

	void setAutoIncrement(boolean autoIncrement);

	void setNotNull(boolean notNull);

	boolean isPrimaryKey();

	/**
	 * @param indexed "true", "false" or "unknown"
	 */
	void setIndexed(String indexed);

	void setWebMLType(String webMLType);

	void setParentTable(ITable parentTable);
}
