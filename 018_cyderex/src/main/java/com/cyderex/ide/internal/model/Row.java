/*
 * Wraps a layout Row element and lists its layout:Cell children. The layout prefix appears both in
 * QNAME and in the query, so both names resolve with that prefix rather than the default model
 * one.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IRow;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IRow}.
 */
public class Row extends WebMLElement implements IRow {

	public static final QName QNAME = getQName("layout:Row");

	private static final Class<IRow> PUBLIC_TYPE = IRow.class;

	public Row(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IRow> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ICell> getCellList() {
		return selectElements("layout:Cell");
	}
}
