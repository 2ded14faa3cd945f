package com.cyderex.commons.base.zip;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * A {@link ZipResource} is a {@linkplain ZipContainerEntry} that handles the
 * access and the loading of the provided ZIP byte source.
 */
public final class ZipResource extends ZipContainerEntry {

	/**
	 * The original byte source.
	 */
	private final ByteSource byteSource;

	/**
	 * Whether this resource has been populated.
	 */
	private boolean populated;

	/**
	 * The ZIP file.
	 */
	private ZipFile zipFile;

	/**
	 * The temp file.
	 */
	private File tempFile;

	/**
	 * Constructor.
	 *
	 * @param byteSource
	 *            the byteSource
	 */
	private ZipResource(ByteSource byteSource) {
		// The root has an empty path, so its name is empty too.
		super("");
		this.byteSource = byteSource;
	}

	/**
	 * Creates a new {@link ZipResource}.
	 *
	 * @param byteSource
	 *            the byte source
	 * @return a new {@link ZipResource}
	 * @throws IOException
	 *             if there is an I/O exception
	 */
	public static ZipResource create(ByteSource byteSource) throws IOException {
		ZipResource res = new ZipResource(byteSource);
		res.populate(byteSource);
		return res;
	}

	/**
	 * Populates this ZIP resource.
	 *
	 * @param byteSource
	 *            the byte source
	 * @throws IOException
	 *             if there is an I/O exception
	 */
	private void populate(ByteSource byteSource) throws IOException {

		if (populated) {
			throw new IllegalStateException("Unable to populate twice a ZIP resource");
		}

		// Set before reading, so a failed populate cannot be retried on the same instance.
		populated = true;

		ZipInputStream zipStream = null;

		Closer closer = Closer.create();

		try {

			// Only the entry headers are scanned here; contents are read later from a temp file
			// copy.
			zipStream = closer.register(new ZipInputStream(byteSource.openStream()));

			ZipEntry entry = null;

			while ((entry = zipStream.getNextEntry()) != null) {

				// Ignores folders (will be created by file entries)
				if (!entry.isDirectory()) {

					// Compute the folder path of the file
					String normalizedFolderPath = Strings2.substringBeforeLast(normalize(entry.getName()), "/");

					// An unchanged name is taken to mean there was no '/', e.g. a.txt, so the file
					// sits at the root.
					if (normalizedFolderPath.equals(normalize(entry.getName()))) {
						normalizedFolderPath = "";
					}

					// Scan sub folders and create them
					ZipContainerEntry parent = this;
					List<String> paths = Lists.newArrayList();

					// Empty segments are dropped, e.g. "a//b" gives a and b, and a leading slash
					// is ignored.
					for (String folderSegment : Splitter.on("/").omitEmptyStrings().split(normalizedFolderPath)) {

						// Add the new segment
						paths.add(folderSegment);

						// Get the eventual sub folder
						ZipResourceEntry container = parent.getChild(folderSegment);

						// Create if not present
						if (!(container instanceof ZipFolderEntry)) {
							// A missing child, or a file with this segment's name, is replaced by
							// a new folder, which addChild then stores under that name.
							container = new ZipFolderEntry(Joiner.on('/').join(paths));
						}

						// And add it to the parent
						parent.addChild(container);

						// Set as new parent for the next folder
						parent = (ZipFolderEntry) container;
					}

					ZipFileEntry fileEntry = new ZipFileEntry(entry, this);

					// A later file with the same name replaces the earlier entry in this folder.
					parent.addChild(fileEntry);
				}
			}

		} catch (Throwable t) {
			// The original exception is rethrown, and failures while closing do not replace it.
			throw closer.rethrow(t);
		} finally {
			closer.close();
		}
	}

	/**
	 * Returns the zip file.
	 *
	 * @return the zip file
	 * @throws IOException
	 *             if there is an I/O exception
	 */
	ZipFile getZipFile() throws IOException {
		// Created lazily on first content access, because ZipFile needs a file on disk rather than
		// a byte source.
		if (zipFile == null) {
			zipFile = new ZipFile(createTempFile());
		}
		return zipFile;
	}

	/**
	 * Creates a temp file for this resource.
	 *
	 * @return the temp file
	 * @throws IOException
	 *             if there is an I/O exception
	 */
	private File createTempFile() throws IOException {
		// Removed at JVM exit if finalize has not already deleted it.
		tempFile = File.createTempFile("ZipResource", null);
		tempFile.deleteOnExit();
		byteSource.copyTo(Files.asByteSink(tempFile));
		return tempFile;
	}

	/**
	 * Deletes the temp file.
	 *
	 * @throws IOException
	 *             if there is an I/O exception
	 */
	private void deleteTempFile() throws IOException {
		if (tempFile != null) {
			File deleteMe = tempFile;
			// Cleared before deleting, so a second call does nothing even when this delete fails.
			tempFile = null;
			if (!deleteMe.delete()) {
				throw new IOException("Could not delete: " + deleteMe);
			}
		}
	}

	@Override
	protected void finalize() {
		try {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} finally {
				deleteTempFile();
			}
		} catch (Throwable th) {
			// Ignored
		}
	}
}
