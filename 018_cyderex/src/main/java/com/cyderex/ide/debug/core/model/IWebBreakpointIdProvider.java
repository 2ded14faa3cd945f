/*
 * Contract for mapping between runtime items and model locations in both directions, per project:
 * one location may expand to several items, and an item may have no location at all.
 */
package com.cyderex.ide.debug.core.model;

import org.eclipse.core.resources.IProject;

/**
 * Converts between the runtime's element ids ("items") and the model locations that web
 * breakpoints and debug locations are kept by.
 */
public interface IWebBreakpointIdProvider {

	String getModelIdentifier();

	/**
	 * The model location of a runtime item; null when the item is not in the project's model.
	 */
	String computeLocation(String item, IProject project);

	/**
	 * The runtime items of a model location.
	 */
	Iterable<String> computeItems(String location, IProject project);
}
