package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.IMFElement;

/**
 * For the elements of one model: the XPath of the element that roots the diagram showing a given
 * element, that is the input of the graph editor to open for it.
 */
public interface IMFRootXPathProvider {

	/**
	 * The XPath of the diagram root of the element, as it stands now.
	 */
	String computeCurrentRootXPath(IMFElement element);
}
