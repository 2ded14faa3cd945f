/*
 * A special page of a style: an immutable holder of the style project, page type and name. Its
 * name is also its text form, which the explorer shortens for display.
 */
package com.cyderex.ide.styles.internal.core;

import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;

/**
 * A special page of a style, named "<style>/<path>".
 */
public class StylePage implements IStylePage {

	private final IStyleProject styleProject;
	private final Type type;
	private final String name;

	/**
	 * Package-private, so pages are made only within this package.
	 */
	StylePage(IStyleProject styleProject, Type type, String name) {
		this.styleProject = styleProject;
		this.type = type;
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public IStyleProject getStyleProject() {
		return styleProject;
	}

	@Override
	public String toString() {
		return name;
	}
}
