/*
 * Holds a content unit's result as a plain serializable JavaBean, with the size kept apart from
 * the data.
 */
package com.cyderex.rtx.beans;

import java.io.Serializable;

/**
 * The bean of a content unit: its data (one record, a list or an array) and the data size.
 */
public class BasicContentUnitBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object data;

	/**
	 * Not derived from data: setData leaves this value unchanged, so callers must set both.
	 */
	private int dataSize;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public String toString() {
		return "[dataSize=" + dataSize + ", data=" + data + "]";
	}
}
