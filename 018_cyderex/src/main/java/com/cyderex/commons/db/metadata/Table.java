package com.cyderex.commons.db.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds table metadata; columns, foreign keys and indexes keep the order they were added, and each
 * add method also sets this table as the child's parent.
 */
public class Table extends DBElement implements ITable {
	private String name;
	private String schema;
	private String type;
	private List cols;
	private List foreignKeys;
	private IDatabase db;
	private List indexes;
	/**
	 * A new table counts as refreshed until told otherwise.
	 */
	private boolean isRefreshed = true;
	private boolean ignoreIndexes;

	public Table() {
		cols = new ArrayList();
		foreignKeys = new ArrayList();
		indexes = new ArrayList();
	}

	/**
	 * @see com.cyderex.commons.db.metadata.ITable#getColumnList()
	 */
	public List getColumnList() {
		// Returns a new list on every call, so adding to or removing from it leaves the table
		// unchanged; the column objects themselves are shared.
		return new ArrayList(cols);
	}

	/**
	 * @see com.cyderex.commons.db.metadata.ITable#getForeignKeyList()
	 */
	public List getForeignKeyList() {
		return new ArrayList(foreignKeys);
	}

	/**
	 * @see com.cyderex.commons.db.metadata.ITable#getName()
	 */
	public String getName() {
		// A null name comes back as "", so callers never see null; getSchema and getType behave
		// the same way.
		return StringUtils.defaultString(name);
	}

	/**
	 * @see com.cyderex.commons.db.metadata.ITable#getPKColumnList()
	 */
	public List getPKColumnList() {
		// Key columns come back in column order; the list is empty, never null, when no column is
		// a key.
		List pkCols = new ArrayList(1);
		for (Iterator i = cols.iterator(); i.hasNext();) {
			IColumn col = (IColumn) i.next();
			if (col.isPrimaryKey()) {
				pkCols.add(col);
			}
		}
		return pkCols;
	}

	/**
	 * @see com.cyderex.commons.db.metadata.ITable#getSchema()
	 */
	public String getSchema() {
		return StringUtils.defaultString(schema);
	}

	/**
	 * @see com.cyderex.commons.db.metadata.ITable#getType()
	 */
	public String getType() {
		return StringUtils.defaultString(type);
	}
	
	/**
	 * @see com.cyderex.commons.db.metadata.ITable#isView()
	 */
	public boolean isView() {
		// Exact, case-sensitive match; an unset type reads as "", so the table is not a view.
		return "VIEW".equals(getType());
	}

	/**
	 * @param name the column name, null is treated as empty
	 * @return the first column with exactly this name, or null
	 */
	public IColumn getColumnByName(String name) {
		name = StringUtils.defaultString(name);
		for (Iterator i = cols.iterator(); i.hasNext();) {
			IColumn col = (IColumn) i.next();
			if (col.getName().equals(name)) {
				return col;
			}
		}
		return null;
	}

	/**
	 * @param name the column name, null is treated as empty
	 * @return the first column with this name ignoring case, or null
	 */
	public IColumn getColumnByNameIgnoreCase(String name) {
		name = StringUtils.defaultString(name);
		for (Iterator i = cols.iterator(); i.hasNext();) {
			IColumn col = (IColumn) i.next();
			if (col.getName().equalsIgnoreCase(name)) {
				return col;
			}
		}
		return null;
	}

	/**
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param schema
	 */
	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param col
	 */
	public void addColumn(IColumn col) {
		// There is no duplicate check, so adding the same column twice lists it twice.
		cols.add(col);
		col.setParentTable(this);
	}

	/**
	 * @param foreignKey
	 */
	public void addForeignKey(IForeignKey foreignKey) {
		foreignKeys.add(foreignKey);
		foreignKey.setParentTable(this);
	}

	/**
	 * @param db
	 */
	public void setDatabase(IDatabase db) {
		this.db = db;
	}

	public IDatabase getDatabase() {
		return db;
	}

	/**
	 * @param index
	 */
	public void addIndex(IIndex index) {
		indexes.add(index);
		index.setParentTable(this);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.db.metadata.IIndexDescriptable#getIndexList()
	 */
	public List getIndexList() {
		return new ArrayList(indexes);
	}

	/**
	 * @return Returns the isRefreshed.
	 */
	public boolean isRefreshed() {
		return isRefreshed;
	}

	/**
	 * @param isRefreshed The isRefreshed to set.
	 */
	public void setRefreshed(boolean isRefreshed) {
		this.isRefreshed = isRefreshed;
	}
	
	/**
	 * @return the ignoreIndexes
	 */
	public boolean getIgnoreIndexes() {
		return ignoreIndexes;
	}

	/**
	 * @param ignore the ignoreIndexes to set
	 */
	public void setIgnoreIndexes(boolean ignore) {
		this.ignoreIndexes = ignore;
	}
}
