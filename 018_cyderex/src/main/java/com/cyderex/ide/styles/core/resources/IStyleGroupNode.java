package com.cyderex.ide.styles.core.resources;

/**
 * A node grouping files of a style project in the explorer.
 */
public interface IStyleGroupNode {

	/** The workspace resources (or files of an installed style) of the group. */
	Object[] getChildrenAsResources();
}
