package com.cyderex.commons.dom4j;

/**
 * Interface for <i>expandable</i> <i>dom4j</i> model document
 */
public interface IExpandableDocument {

	/**
	 * Sets the expander for the document
	 * @param expander the expander to use
	 */
	void setElementExpander(IElementExpander expander);
	
	/**
	 * Gets the expander of the document.
	 * @return the expander
	 */
	IElementExpander getElementExpander();

}
