/*
 * Holds one editable layout parameter. value is never null, because both the constructor and
 * setValue map null to an empty string; equals and hashCode rely on this when they call value
 * directly.
 */
package com.cyderex.ide.styles.core;

import org.apache.commons.lang.ObjectUtils;

/**
 * A parameter of a layout as edited for a web model element: its name, its value ("" for none) and
 * whether it is to be removed.
 */
public class LayoutParameterInfo {

	private final String name;
	private String value;
	private boolean removed;

	public LayoutParameterInfo(String name, String value) {
		this.name = name;
		this.value = value == null ? "" : value; //$NON-NLS-1$
	}

	public LayoutParameterInfo(LayoutParameterInfo info) {
		this(info.name, info.value);
		// The removed flag is copied too, so a copy equals its source.
		this.removed = info.removed;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value; //$NON-NLS-1$
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LayoutParameterInfo)) {
			return false;
		}
		LayoutParameterInfo other = (LayoutParameterInfo) obj;
		return ObjectUtils.equals(name, other.name) && value.equals(other.value) && removed == other.removed;
	}

	@Override
	public int hashCode() {
		// removed is left out, so entries that differ only in it share a hash while equals still
		// tells them apart.
		return ObjectUtils.hashCode(name) ^ value.hashCode();
	}
}
