package com.cyderex.commons.base.zip;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A {@link ZipContainerEntry} represents a ZIP container, which is either the
 * {@linkplain ZipResource} or a {@linkplain ZipFolderEntry}.
 */
public abstract class ZipContainerEntry extends ZipResourceEntry {

	/**
	 * The current entries.
	 */
	private Map<String, ZipResourceEntry> entries = Maps.newHashMap();

	/**
	 * Constructor.
	 *
	 * @param path
	 *            the path
	 */
	ZipContainerEntry(String path) {
		super(path);
	}

	/**
	 * Returns the children by name.
	 *
	 * @param name
	 *            the name
	 * @return the children by name or null
	 */
	public ZipResourceEntry getChild(String name) {
		// Children are keyed by name only, so one container cannot hold a file and a folder with
		// the same name.
		return entries.get(name);
	}

	/**
	 * Returns the children.
	 *
	 * @return the children
	 */
	public List<ZipResourceEntry> getChildren() {
		// A snapshot copy in hash order: the order is unspecified and later additions do not show
		// up in it.
		return ImmutableList.copyOf(entries.values());
	}

	/**
	 * Returns the descendants.
	 *
	 * @return the descendants
	 */
	public List<ZipResourceEntry> getDescendants() {
		List<ZipResourceEntry> entries = Lists.newArrayList();
		findDescendants(this, entries);
		return entries;
	}

	/**
	 * Finds the descendants to {@code parent}.
	 *
	 * @param parent
	 *            the parent
	 * @param entries
	 *            the target list to populate
	 */
	private void findDescendants(ZipContainerEntry parent, List<ZipResourceEntry> entries) {
		// Depth-first pre-order: each container precedes its own descendants, and the starting
		// entry itself is not included.
		for (ZipResourceEntry entry : parent.getChildren()) {
			entries.add(entry);
			if (entry instanceof ZipContainerEntry) {
				findDescendants((ZipContainerEntry) entry, entries);
			}
		}
	}

	/**
	 * Adds a child.
	 *
	 * @param entry
	 *            the child to add
	 */
	void addChild(ZipResourceEntry entry) {
		// A later child with the same name replaces the earlier one.
		entries.put(entry.getName(), entry);
	}
}
