/*
 * Holds BLOB content in a byte array and opens a new stream on each read, so the content can be
 * read any number of times.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A BLOB value held in memory.
 */
public class ByteArrayBLOBData extends RTXBLOBData {

	private final byte[] bytes;

	public ByteArrayBLOBData(String name, byte[] bytes) {
		super(name);
		// null becomes an empty array, so the length is 0 instead of a NullPointerException.
		this.bytes = bytes == null ? new byte[0] : bytes;
	}

	public long getLength() {
		return bytes.length;
	}

	public InputStream openFileInputStream() {
		return new ByteArrayInputStream(bytes);
	}
}
