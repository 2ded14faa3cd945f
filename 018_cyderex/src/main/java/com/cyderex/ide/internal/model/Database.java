/*
 * Wraps a db:Database element, one of those DataModel.getDatabaseList returns, and gives access to
 * its metadata child and its error child.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IDatabase}.
 */
public class Database extends WebMLElement implements IDatabase {

	public static final QName QNAME = getQName("db:Database");

	private static final Class<IDatabase> PUBLIC_TYPE = IDatabase.class;

	public Database(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDatabase> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Both child paths use the temp: prefix while the database itself uses db:, so each child is
	 * matched by its own prefixed name.
	 */
	public IDBMetaData getDBMetaData() {
		return selectSingleElement("temp:DBMetaData");
	}

	public IDBError getDBError() {
		return selectSingleElement("temp:DBError");
	}
}
