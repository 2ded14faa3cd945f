/*
 * Wraps a temp:DBError element, the child that Database.getDBError selects, and reports IDBError
 * as its public type; everything else comes from WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDBError;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IDBError}.
 */
public class DBError extends WebMLElement implements IDBError {

	public static final QName QNAME = getQName("temp:DBError");

	private static final Class<IDBError> PUBLIC_TYPE = IDBError.class;

	public DBError(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDBError> getPublicType() {
		return PUBLIC_TYPE;
	}
}
