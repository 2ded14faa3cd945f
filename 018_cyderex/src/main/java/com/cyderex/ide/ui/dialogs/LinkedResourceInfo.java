/*
 * Wraps one path string; equals and hashCode use only it, so infos work as set members and in list
 * comparisons.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.ide.model.ILinkedResource;

/**
 * A resource linked by a model element, by its path; two infos with the same path are equal, so
 * an edited list can be compared with the one it started from.
 */
public class LinkedResourceInfo {

	private final String path;

	public LinkedResourceInfo(String path) {
		this.path = path;
	}

	public LinkedResourceInfo(ILinkedResource resource) {
		this(resource.valueOf("@path"));
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object obj) {
		// Needs a non-null path; paths are compared as exact strings, so a difference in case or
		// separators makes two infos unequal.
		return obj instanceof LinkedResourceInfo && path.equals(((LinkedResourceInfo) obj).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
