/*
 * Adapts a Struts FormFile to BLOB data. The content is streamed from the upload on each read, and
 * the length is the size given at construction. The field path records which form property the
 * file came from.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.struts.upload.FormFile;

/**
 * A file uploaded with a form (Struts FormFile), named by the field it came from.
 */
public class UploadedBLOBData extends RTXBLOBData {

	private final FormFile formFile;

	private final long length;

	private final String fieldPath;

	public UploadedBLOBData(String fileName, FormFile formFile, int fileSize, String fieldPath, RTXManager manager) {
		super(fileName);
		this.formFile = formFile;
		// The int size is widened to long and never recomputed from the stream.
		this.length = fileSize;
		this.fieldPath = fieldPath;
	}

	/** The form property of the upload. */
	public String getFieldPath() {
		return fieldPath;
	}

	public long getLength() {
		return length;
	}

	public InputStream openFileInputStream() throws IOException {
		return formFile.getInputStream();
	}
}
