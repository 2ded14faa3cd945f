/*
 * Plain bean of one table column as a metadata provider reads it: name and type text, numeric
 * type, size and scale, flags for auto-increment, not-null and primary key, an index state, a web
 * type and a link back to its table. Nothing is checked or derived; every setter only stores its
 * value.
 */
package com.cyderex.commons.db.metadata;

import org.apache.commons.lang.StringUtils;

/**
 * Holds column metadata; its readable properties become the attributes of the Column element.
 */
public class Column extends DBElement implements IColumn {
	private String name;
	private String type;
	private int sqlTypeId;
	private int size;
	private int decimalDigits;
	private boolean autoIncrement;
	private boolean notNull;
	private boolean primaryKey;
	/**
	 * Text rather than boolean because IColumn allows "unknown" besides "true" and "false"; null
	 * until set.
	 */
	private String indexed;
	private String webMLType;
	private ITable parentTable;

	public String getName() {
		// Null becomes the empty string here and in getType, so callers can compare the result
		// without a null check; the other string getters return what was set, null included.
		return StringUtils.defaultString(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return StringUtils.defaultString(type);
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSQLTypeId() {
		return sqlTypeId;
	}

	public void setSQLTypeId(int sqlTypeId) {
		this.sqlTypeId = sqlTypeId;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getIndexed() {
		return indexed;
	}

	public void setIndexed(String indexed) {
		this.indexed = indexed;
	}

	public String getWebMLType() {
		return webMLType;
	}

	public void setWebMLType(String webMLType) {
		this.webMLType = webMLType;
	}

	public ITable getParentTable() {
		return parentTable;
	}

	public void setParentTable(ITable parentTable) {
		this.parentTable = parentTable;
	}
}
