/*
 * Wraps a dom4j element that belongs to a model as an ITable. Its columns, indexes and foreign
 * keys come back as typed lists, each one found by passing a different "temp:" qualified name to
 * the inherited selectElements.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.ITable;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ITable}.
 */
public class Table extends WebMLElement implements ITable {

	public static final QName QNAME = getQName("temp:Table");

	private static final Class<ITable> PUBLIC_TYPE = ITable.class;

	public Table(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ITable> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * The declared list type depends on selectElements returning only items of the matching model
	 * type for this name.
	 */
	public List<IColumn> getColumnList() {
		return selectElements("temp:Column");
	}

	public List<IIndex> getIndexList() {
		return selectElements("temp:Index");
	}

	public List<IForeignKey> getForeignKeyList() {
		return selectElements("temp:ForeignKey");
	}
}
