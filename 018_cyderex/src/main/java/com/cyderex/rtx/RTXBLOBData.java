/*
 * Base for BLOB contents: subclasses give the length and a stream, and this class keeps the
 * display name and the file transaction found in a context. A negative length means the content is
 * not at hand, and fileExists reports exactly that.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * The content of a BLOB value: an uploaded file, a stored file, bytes, or nothing. Its
 * name is the file name shown to the user.
 */
public abstract class RTXBLOBData {

	private String name;

	private FileTransaction transaction;

	protected RTXBLOBData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFileName(String name) {
		this.name = name;
	}

	public String getExtension() {
		// E.g. "photo.JPG" gives "JPG"; a null name gives null, not an empty extension.
		return name == null ? null : FilenameUtils.getExtension(name);
	}

	/** The number of bytes. */
	public abstract long getLength();

	public abstract InputStream openFileInputStream() throws IOException;

	/** Whether the content is at hand. */
	public boolean fileExists() {
		return getLength() >= 0;
	}

	/** Whether the content is stored in the database. */
	public boolean isDB() {
		return false;
	}

	/** Joins the file transaction of the operation context (if any). */
	public void setTransaction(Map context) {
		// Replaces any earlier transaction; subclasses read it through getTransaction.
		this.transaction = BLOBHelper.locateFileTransaction(context);
	}

	protected FileTransaction getTransaction() {
		return transaction;
	}

	public String toString() {
		return String.valueOf(name);
	}
}
