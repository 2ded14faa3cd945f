/*
 * Wraps the temp:DBMetaData element that Database.getDBMetaData selects and offers four kinds of
 * its children as typed lists: schemas, tables, stored procedures and sequences.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ITable;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IDBMetaData}.
 */
public class DBMetaData extends WebMLElement implements IDBMetaData {

	public static final QName QNAME = getQName("temp:DBMetaData");

	private static final Class<IDBMetaData> PUBLIC_TYPE = IDBMetaData.class;

	public DBMetaData(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDBMetaData> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Each path names a direct child, so only elements directly under temp:DBMetaData are
	 * returned; a table nested one level deeper would not appear in getTableList.
	 */
	public List<ISchema> getSchemaList() {
		return selectElements("temp:Schema");
	}

	public List<ITable> getTableList() {
		return selectElements("temp:Table");
	}

	public List<IStoredProcedure> getStoredProcedureList() {
		return selectElements("temp:StoredProcedure");
	}

	public List<ISequence> getSequenceList() {
		return selectElements("temp:Sequence");
	}
}
