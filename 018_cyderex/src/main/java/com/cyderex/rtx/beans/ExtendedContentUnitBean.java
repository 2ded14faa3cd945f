/*
 * Content unit bean built on a map: the typed accessors read and write the fixed keys "data" and
 * "dataSize", and any other values sit beside them as plain entries.
 */
package com.cyderex.rtx.beans;

import java.util.HashMap;

/**
 * The bean of a content unit with further values (current index, sort state, ...): a map,
 * so the pages read "data", "dataSize" and any other value by name.
 */
public class ExtendedContentUnitBean extends HashMap {

	private static final long serialVersionUID = 1L;

	public ExtendedContentUnitBean() {
		// Puts 0 under "dataSize", so the key exists before any data is set.
		put("dataSize", new Integer(0));
	}

	public Object getData() {
		return get("data");
	}

	public void setData(Object data) {
		put("data", data);
	}

	public int getDataSize() {
		// The cast throws ClassCastException if a non-Integer was put under this key through the
		// Map methods.
		Integer size = (Integer) get("dataSize");
		return size == null ? 0 : size.intValue();
	}

	public void setDataSize(int dataSize) {
		put("dataSize", new Integer(dataSize));
	}
}
