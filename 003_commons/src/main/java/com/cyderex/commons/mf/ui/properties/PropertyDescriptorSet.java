/*
 * Collects property descriptors of several kinds in insertion order and hands them out as one
 * array. Each add method prefixes the display name with the new entry's 1-based position, so names
 * sorted as text keep their insertion order.
 */
package com.cyderex.commons.mf.ui.properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public final class PropertyDescriptorSet {

	/**
	 * Shared empty result returned when nothing has been added.
	 */
	private static final IPropertyDescriptor[] EMPTY_DESCRIPTORS_ARRAY = new IPropertyDescriptor[0];
	private IPropertyDescriptor[] descriptors;

	public final void addReadOnlyTextDescriptor(String id, String displayName) {
		addDescriptor(new PropertyDescriptor(id, getSortPrefix() + displayName));
	}

	public final void addTextDescriptor(String id, String displayName) {
		addDescriptor(new TextPropertyDescriptor(id, getSortPrefix()
				+ displayName));
	}

	public final void addComboBoxDescriptor(String id, String displayName,
			String[] items) {
		addDescriptor(new ComboBoxPropertyDescriptor(id, getSortPrefix()
				+ displayName, items));
	}

	public final void addCheckboxDescriptor(String id, String displayName) {
		addDescriptor(new CheckboxPropertyDescriptor(id, getSortPrefix()
				+ displayName));
	}

	public final void addProjectDescriptor(String id, String displayName) {
		addDescriptor(new ProjectPropertyDescriptor(id, getSortPrefix()
				+ displayName));
	}

	public final void addFolderDescriptor(String id, String displayName, IProject project) {
		addDescriptor(new FolderPropertyDescriptor(id, getSortPrefix()
				+ displayName, project));
	}

	public final void addFileDescriptor(String id, String displayName, IProject project, IFilter extensionFilter) {
		addDescriptor(new FilePropertyDescriptor(id, getSortPrefix()
				+ displayName, project, extensionFilter));
	}

	public IPropertyDescriptor[] getDescriptors() {
		if (descriptors == null) {
			// Calling this before any add stores the shared empty array, and the next add still
			// starts a new array of length 1.
			descriptors = EMPTY_DESCRIPTORS_ARRAY;
		}
		return descriptors;
	}

	/*
	 * ****************************************************************************
	 * UTILS
	 */
	private final void addDescriptor(final IPropertyDescriptor descr) {
		// The array grows by exactly one slot per add and copies the old entries each time, so
		// arrays returned earlier by getDescriptors don't see later additions.
		if (descriptors == null) {
			descriptors = new IPropertyDescriptor[1];
		} else {
			IPropertyDescriptor[] newDescriptors = new IPropertyDescriptor[descriptors.length + 1];
			System.arraycopy(descriptors, 0, newDescriptors, 0, descriptors.length);
			descriptors = newDescriptors;
		}
		descriptors[descriptors.length - 1] = descr;
	}

	private final String getSortPrefix() {
		if (descriptors == null) {
			return "01|";
		}
		// This runs before the new descriptor is added, so the index is the new entry's 1-based
		// position: length 0 gives "01|", length 8 gives "09|", length 9 gives "10|". Padding to
		// two digits keeps text order equal to insertion order up to 99 entries.
		final int index = descriptors.length + 1;
		return (index < 10 ? "0" : "") + Integer.toString(index) + '|';
	}
}
