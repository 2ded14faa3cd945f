/*
 * Base of the page-layout items: each item holds the layout element it shows, fixed when the item
 * is built.
 */
package com.cyderex.ide.core.grid;

import com.cyderex.ide.model.IWebMLElement;

/**
 * What the layout of a page shows of one layout element (a grid, a cell, a custom location).
 */
public abstract class GridItem {

	protected final IWebMLElement element;

	/**
	 * This constructor is package-private, so only classes in this package can extend the class.
	 */
	GridItem(IWebMLElement element) {
		this.element = element;
	}
}
