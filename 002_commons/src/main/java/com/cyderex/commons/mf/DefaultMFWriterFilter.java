/*
 * Writer filter that rejects elements in the TEMP_NS_URI namespace and accepts all others.
 * INSTANCE is one shared instance.
 */
package com.cyderex.commons.mf;

import org.dom4j.Element;

public class DefaultMFWriterFilter implements IMFWriterFilter {

	public static final String TEMP_NS_URI = "http://www.cyderex.com/2006/WebML/Temp";
	public static final DefaultMFWriterFilter INSTANCE = new DefaultMFWriterFilter();

	public boolean accept(Element elem) {
		return !TEMP_NS_URI.equals(elem.getNamespaceURI());
	}
}
