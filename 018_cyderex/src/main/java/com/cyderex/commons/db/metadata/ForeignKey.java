/*
 * Plain bean for one column pair of a foreign key: the key name, the local column, and the schema,
 * table and column it refers to, plus the owning table. A key over several columns is several
 * objects. Every getter returns what was set, null included.
 */
package com.cyderex.commons.db.metadata;

/**
 * One column of an imported key: the local column and the column of the referenced table.
 */
public class ForeignKey extends DBElement implements IForeignKey {
	private String name;
	private String localColumnName;
	private String foreignSchemaName;
	private String foreignTableName;
	private String foreignColumnName;
	/**
	 * IForeignKey only offers the setter, so reading the owning table needs this class.
	 */
	private ITable parentTable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocalColumnName() {
		return localColumnName;
	}

	public void setLocalColumnName(String localColumnName) {
		this.localColumnName = localColumnName;
	}

	public String getForeignSchemaName() {
		return foreignSchemaName;
	}

	public void setForeignSchemaName(String foreignSchemaName) {
		this.foreignSchemaName = foreignSchemaName;
	}

	public String getForeignTableName() {
		return foreignTableName;
	}

	public void setForeignTableName(String foreignTableName) {
		this.foreignTableName = foreignTableName;
	}

	public String getForeignColumnName() {
		return foreignColumnName;
	}

	public void setForeignColumnName(String foreignColumnName) {
		this.foreignColumnName = foreignColumnName;
	}

	public ITable getParentTable() {
		return parentTable;
	}

	public void setParentTable(ITable parentTable) {
		this.parentTable = parentTable;
	}
}
