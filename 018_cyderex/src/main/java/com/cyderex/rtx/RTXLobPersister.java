/*
 * Sets a large-object property on a model object. It uses bytes read from a BLOB's stream or the
 * text of a value, wrapped by Hibernate as java.sql.Blob or Clob when the property has that type.
 * Streams opened along the way are kept until closeStreams, and postUpdateField flushes the
 * session so the values reach the database.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.core.BeanHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.hibernate.Hibernate;
import org.hibernate.Session;

/**
 * Writes a BLOB (bytes) or CLOB (text) value into a property of a model object stored in
 * the database. The property may be a byte array / String or a java.sql.Blob / Clob.
 */
public class RTXLobPersister {

	private final boolean blob;

	private final List streams = new ArrayList();

	public RTXLobPersister(boolean blob) {
		this.blob = blob;
	}

	public void updateField(Object object, String fieldName, Object value, RTXService service) throws RTXException {
		Class type;
		try {
			// The declared property type decides between raw bytes or text and a LOB wrapper; a
			// missing property becomes an RTXException.
			type = org.apache.commons.beanutils.PropertyUtils.getPropertyType(object, fieldName);
		} catch (Exception e) {
			throw new RTXException("No property " + fieldName, e);
		}
		try {
			Object v;
			if (blob) {
				InputStream in = ((RTXBLOBData) value).openFileInputStream();
				// The stream is kept so that closeStreams can close it even if reading fails.
				streams.add(in);
				byte[] bytes = IOUtils.toByteArray(in);
				v = java.sql.Blob.class.equals(type) ? (Object) Hibernate.createBlob(bytes) : bytes;
			} else {
				String text = value == null ? null : value.toString();
				Reader r = new StringReader(text == null ? "" : text);
				streams.add(r);
				// A null value stays null even for a Clob property, because no Clob is made from
				// null text.
				v = java.sql.Clob.class.equals(type) && text != null ? (Object) Hibernate.createClob(text) : text;
			}
			BeanHelper.setBeanProperty(object, fieldName, v, service);
		} catch (IOException e) {
			throw new RTXException("Could not read the value of " + fieldName, e);
		}
	}

	/** After the object was saved: writes the pending values to the database. */
	public void postUpdateField(Session session, RTXService service) {
		session.flush();
	}

	public void closeStreams() {
		for (Iterator it = streams.iterator(); it.hasNext();) {
			Object s = it.next();
			if (s instanceof InputStream) IOUtils.closeQuietly((InputStream) s);
			else IOUtils.closeQuietly((Reader) s);
		}
		// The list is cleared so the same persister can collect streams for later fields.
		streams.clear();
	}
}
