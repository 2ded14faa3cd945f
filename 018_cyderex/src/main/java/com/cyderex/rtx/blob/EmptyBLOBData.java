/*
 * Stands for an absent BLOB: no name, zero length, no file and an empty stream, so readers need no
 * null checks.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * No BLOB value.
 */
public class EmptyBLOBData extends RTXBLOBData {

	public EmptyBLOBData(RTXManager manager) {
		super(null);
	}

	public long getLength() {
		return 0;
	}

	/**
	 * BLOBHelper.toBase64 depends on this false to return null.
	 */
	public boolean fileExists() {
		return false;
	}

	public InputStream openFileInputStream() {
		return new ByteArrayInputStream(new byte[0]);
	}
}
