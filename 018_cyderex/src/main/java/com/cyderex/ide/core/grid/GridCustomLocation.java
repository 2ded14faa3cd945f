/*
 * Holds a custom location with three flags fixed at construction. GridHelper computes the flags
 * when it first wraps the location and then caches the item, so the flags do not follow later
 * edits to the model. Any combination of flags is accepted here.
 */
package com.cyderex.ide.core.grid;

import com.cyderex.ide.model.ICustomLocation;

/**
 * A custom location of a page layout (a named place of the page template): the page's own or one
 * it inherits from its master page.
 */
public class GridCustomLocation extends GridItem {

	private final boolean inherited;

	private final boolean overridden;

	private final boolean valid;

	GridCustomLocation(ICustomLocation location, boolean inherited, boolean overridden, boolean valid) {
		super(location);
		this.inherited = inherited;
		this.overridden = overridden;
		this.valid = valid;
	}

	/** Whether the location belongs to the master page. */
	public boolean isInherited() {
		return inherited;
	}

	/** Whether the page's own location is ignored because the master page has one of that name. */
	public boolean isOverridden() {
		return overridden;
	}

	/** Whether the template of the page layout has a location of that name. */
	public boolean isValid() {
		return valid;
	}
}
