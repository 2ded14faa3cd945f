/*
 * An expand element that points to the real element it views and can switch between being that
 * view and holding its own modifiable copy.
 */
package com.cyderex.generator.expand;

/**
 * An element seen through a context: a view of a real element of the model, as a proxy tree
 * shows it under one expansion context.
 */
public interface VirtualElement extends ExpandElement {

	RealElement getRealElement();

	/**
	 * Makes a modifiable copy of the viewed element take the place of the view.
	 */
	void materialize();

	/**
	 * Drops the copy made by {@link #materialize()}, so the element is a view again.
	 */
	void dematerialize();
}
