package com.cyderex.commons.mf;

import org.dom4j.Element;

/**
 * A filter on the element that holds factory metadata.
 */
public interface IMFFactoryFilter {

	/**
	 * True when the given dom4j element passes this filter.
	 */
	public boolean accept(Element e);
}
