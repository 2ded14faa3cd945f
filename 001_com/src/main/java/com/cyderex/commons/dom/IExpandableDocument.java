/*
 * FastElements look the expander up on every attribute read, so a change applies at once.
 */
package com.cyderex.commons.dom;

/**
 * A document whose {@link FastElement}s ask an {@link IElementExpander} for their attributes.
 */
public interface IExpandableDocument {

	void setElementExpander(IElementExpander expander);

	IElementExpander getElementExpander();

}
