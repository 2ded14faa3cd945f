/*
 * Keeps the current row index in the bean's map, boxed and unboxed by the typed getter and setter.
 */
package com.cyderex.units.content.rtx.beans;

import com.cyderex.rtx.beans.ExtendedContentUnitBean;

/**
 * Bean of the index unit: the rows ("data"), their number ("dataSize") and the index of the
 * current row ("currentIndex", -1 when no row is current).
 */
public class IndexUnitBean extends ExtendedContentUnitBean {

	private static final long serialVersionUID = 1L;

	public IndexUnitBean() {
		// Set at construction so that getCurrentIndex finds an entry from the start.
		put("currentIndex", new Integer(-1));
	}

	public int getCurrentIndex() {
		return ((Integer) get("currentIndex")).intValue();
	}

	public void setCurrentIndex(int currentIndex) {
		put("currentIndex", new Integer(currentIndex));
	}
}
