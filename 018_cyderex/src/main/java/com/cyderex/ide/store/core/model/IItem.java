/*
 * Read-only view of a store item: its name and its resource type.
 */
package com.cyderex.ide.store.core.model;

/**
 * An item of the store: a resource of one type (a unit, ...) that can be installed.
 */
public interface IItem {

	/** The kinds of resources the store offers. */
	enum ResourceType {
		UNIT
	}

	String getName();

	ResourceType getResourceType();

}
