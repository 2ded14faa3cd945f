package com.cyderex.commons.base.zip;

import com.google.common.base.Preconditions;

import java.util.zip.ZipEntry;

/**
 * A {@link ZipFolderEntry} represents a folder entry.
 */
public final class ZipFolderEntry extends ZipContainerEntry {

	/**
	 * Constructor.
	 *
	 * @param entry
	 *            the entry
	 */
	ZipFolderEntry(ZipEntry entry) {
		// Rejects non-directory entries; populate builds folders through the path constructor from
		// segments already joined with '/'.
		super(entry.getName().replace("\\", "/"));
		Preconditions.checkArgument(entry.isDirectory());
	}

	/**
	 * Constructor.
	 *
	 * @param path
	 *            the path
	 */
	ZipFolderEntry(String path) {
		super(path);
	}
}
