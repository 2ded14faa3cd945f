package com.cyderex.commons.mf.ui.core.resources;

/**
 * Resource slot data are used to populate a model file fragment.
 *
 */
public interface IResourceSlot {
	
	/**
	 * NodeSlot uses the node's unique XPath as this key.
	 */
	String getFragmentKey();
	
	String getLabel();

	String getTextContent();

}
