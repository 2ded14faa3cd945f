/*
 * Immutable holder of a tab's id, label and category; the registry sorts tabs by category and
 * matches sections to tabs by id.
 */
package com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view;

/**
 * A declared tab.
 */
public final class TabDescriptor {

	private final String id;
	private final String label;
	private final String category;

	public TabDescriptor(String id, String label, String category) {
		this.id = id;
		this.label = label;
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getCategory() {
		return category;
	}
}
