package com.cyderex.commons.base.zip;

import com.cyderex.commons.base.Strings2;

/**
 * A {@link ZipResourceEntry} represents a resource which is contained in a
 * {@linkplain ZipResource} or in a {@linkplain ZipContainerEntry}.
 */
public abstract class ZipResourceEntry {

	/**
	 * The current path.
	 */
	private final String path;

	/**
	 * Constructor.
	 *
	 * @param path
	 *            the path
	 */
	ZipResourceEntry(String path) {
		this.path = path;
	}

	/**
	 * Returns the path.
	 *
	 * @return the path
	 */
	public final String getPath() {
		return path;
	}

	/**
	 * Returns the name.
	 *
	 * @return the name
	 */
	public final String getName() {
		// A path without '/' is returned whole, e.g. c.txt; otherwise the last segment, e.g.
		// a/b/c.txt gives c.txt.
		if (getPath().indexOf('/') == -1) {
			return getPath();
		}
		return Strings2.substringAfterLast(getPath(), "/");
	}

	/**
	 * Normalizes a path by replacing backslashes with slashes.
	 *
	 * @param path
	 *            the path
	 * @return the normalized path
	 */
	protected static final String normalize(String path) {
		// Only backslashes change, e.g. a\b.txt becomes a/b.txt.
		return path.replace("\\", "/");
	}

	@Override
	public final String toString() {
		// The name, not the full path, so entries in different folders can print alike.
		return getName();
	}
}
