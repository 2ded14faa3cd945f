/*
 * Implements IPropertyGroup as an enum; its single constant, GENERAL, has the id "general" and the
 * name "General".
 */
package com.cyderex.commons.mf;

/**
 * The property groups common to all models.
 */
public enum MFCommonPropertyGroup implements IPropertyGroup {
	GENERAL("general", "General"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String id;
	private final String name;

	private MFCommonPropertyGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
}
