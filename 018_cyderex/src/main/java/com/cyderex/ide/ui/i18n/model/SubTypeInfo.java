/*
 * Copies the sub type's id, type and name once at construction, so later model edits do not show
 * here; toString gives the name for plain text display.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.ide.model.ISubType;

/**
 * A sub type of the data model as the localization dialogs show it: its id (the key of its
 * locale pattern), the base type it refines and its name as label.
 */
public class SubTypeInfo {

	private final String id;
	private final String type;
	private final String name;

	public SubTypeInfo(ISubType subType) {
		this.id = subType.valueOf("@id");
		this.type = subType.valueOf("@type");
		this.name = subType.valueOf("@name");
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}
}
