/*
 * Wraps a file on disk as BLOB data. Length and existence are read from the file on every call, so
 * they follow later changes to it.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BLOB value stored in a file (in the upload directory or a temporary file).
 */
public class ExternalBLOBData extends RTXBLOBData {

	private final File file;

	public ExternalBLOBData(File file, RTXManager manager) {
		// The name defaults to the file's own name.
		this(file.getName(), file, manager);
	}

	public ExternalBLOBData(String name, File file, RTXManager manager) {
		super(name);
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public long getLength() {
		// -1 means there is no regular file, for example a missing path or a directory;
		// EmptyBLOBData gives 0 instead.
		return file.isFile() ? file.length() : -1;
	}

	public boolean fileExists() {
		return file.isFile();
	}

	public InputStream openFileInputStream() throws IOException {
		// Throws FileNotFoundException when the file is gone; BLOBHelper.toBase64 checks
		// fileExists before opening.
		return new FileInputStream(file);
	}
}
