/*
 * Write filter that drops every element whose namespace URI equals the temporary namespace
 * constant. Every other element is kept, including elements with no namespace. INSTANCE is a
 * shared instance with no state.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFWriterFilter;

import org.dom4j.Element;

public class WebProjectEditorWriterFilter implements IMFWriterFilter {

	private static final String TEMP_NS_URI = "http://www.vendor.example/2006/WebML/Temp";

	public static final WebProjectEditorWriterFilter INSTANCE = new WebProjectEditorWriterFilter();
	
	public boolean accept(Element elem) {
		return !TEMP_NS_URI.equals(elem.getNamespaceURI());
	}

}
