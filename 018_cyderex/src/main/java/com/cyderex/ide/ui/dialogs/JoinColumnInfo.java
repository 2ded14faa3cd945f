/*
 * Holds one key attribute's mapping to a table column. The object also carries a map from
 * attribute id to column name, which callers use as default mappings. Equality uses the attribute
 * id and current column only, so changing the column with setColumn changes which objects compare
 * equal. The comparator orders entries by attribute name, ignoring case.
 */
package com.cyderex.ide.ui.dialogs;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class JoinColumnInfo {

	public final static Comparator<JoinColumnInfo> JOIN_COL_INFO_COMPARATOR = new Comparator<JoinColumnInfo>() {
		public int compare(JoinColumnInfo info1, JoinColumnInfo info2) {
			return (info1.getAttributeName().compareToIgnoreCase(info2.getAttributeName()));
		}
	};

	private String attributeId;
	private String attributeName;
	private String column;
	private boolean valid;

	private Map<String, String> predefinedColumns;

	public JoinColumnInfo(String attributeId, String attributeName, String column, Map<String, String> predefinedColumns, boolean valid) {
		this.attributeId = attributeId;
		this.attributeName = attributeName;
		this.column = column;
		this.valid = valid;
		this.predefinedColumns = predefinedColumns;
	}

	/**
	 * The copy constructor shares the same predefined-columns map rather than copying it.
	 */
	public JoinColumnInfo(JoinColumnInfo info) {
		this(info.attributeId, info.attributeName, info.column, info.predefinedColumns, info.valid);
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JoinColumnInfo)) {
			return false;
		}
		JoinColumnInfo info = (JoinColumnInfo) obj;
		if (attributeId.equals(info.attributeId) && column.equals(info.column)) {
			return true;
		}
		return false;
	}

	public void setColumns (Map<String, String> predefinedColumns) {
		this.predefinedColumns = predefinedColumns;
	}

	/**
	 * A missing map is replaced by an empty HashMap and stored, so entries put into the returned
	 * map persist.
	 */
	public Map<String, String> getColumns() {
		if (predefinedColumns == null) {
			predefinedColumns = new HashMap<String, String>();
		}
		return predefinedColumns;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getAttributeId() {
		return attributeId;
	}

	public String getAttributeName() {
		return attributeName;
	}

}
