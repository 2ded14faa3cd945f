package com.cyderex.commons.base.zip;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Represents a file entry.
 */
public final class ZipFileEntry extends ZipResourceEntry {

	/**
	 * The original path.
	 */
	private final String originalPath;

	/**
	 * The last modification time.
	 */
	private final long time;

	/**
	 * The size.
	 */
	private final long size;

	/**
	 * The parent resource.
	 */
	private final ZipResource res;

	/**
	 * Constructor.
	 *
	 * @param entry
	 *            the entry
	 * @param res
	 *            the container
	 */
	ZipFileEntry(ZipEntry entry, ZipResource res) {
		// The path uses forward slashes, while originalPath keeps the raw name needed to look the
		// entry up in the ZipFile.
		super(normalize(entry.getName()));
		Preconditions.checkArgument(!entry.isDirectory());
		originalPath = entry.getName();
		time = entry.getTime();
		// ZipEntry reports -1 for size and time when unknown, which can happen for entries read
		// from a stream.
		size = entry.getSize();
		this.res = res;
	}

	/**
	 * Returns the original path.
	 *
	 * @return the original path
	 */
	public String getOriginalPath() {
		return originalPath;
	}

	/**
	 * Returns the size in bytes when known or {@code -1} otherwise.
	 *
	 * @return the size in bytes when known or {@code -1} otherwise
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Returns the last modification time expressed in milliseconds.
	 *
	 * @return the last modification time expressed in milliseconds.
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Returns a byte source.
	 *
	 * @return a byte source
	 */
	public ByteSource asByteSource() {
		return new ZipFileByteSource();
	}

	/**
	 * Implements a {@link ByteSource} over this entry.
	 */
	private final class ZipFileByteSource extends ByteSource {

		@Override
		public InputStream openStream() throws IOException {
			// Each call opens a new stream; the first call makes the parent copy the whole byte
			// source to a temp file.
			return res.getZipFile().getInputStream(res.getZipFile().getEntry(originalPath));
		}
	}
}
