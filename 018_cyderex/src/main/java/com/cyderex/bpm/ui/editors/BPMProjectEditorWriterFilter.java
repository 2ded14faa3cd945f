/*
 * accept returns false only for elements whose namespace URI equals the temporary namespace, and
 * true for all others. A single shared INSTANCE is provided.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.commons.mf.IMFWriterFilter;

import org.dom4j.Element;

public class BPMProjectEditorWriterFilter  implements IMFWriterFilter {

	private static final String TEMP_NS_URI =  "http://www.cyderex.com/2009/BPM/Temp";

	public static final BPMProjectEditorWriterFilter INSTANCE = new BPMProjectEditorWriterFilter();
	public boolean accept(Element elem) {
		return !TEMP_NS_URI.equals(elem.getNamespaceURI());
	}

}
