package com.cyderex.bpm.roles.ui.editors;

import com.cyderex.commons.mf.IMFWriterFilter;

import org.dom4j.Element;

/**
 * Writer filter that excludes the elements of the temporary namespace from the
 * written model.
 * 
 */
public class RolesEditorWriterFilter implements IMFWriterFilter {

	/**
	 * The temporary namespace URI.
	 */
	private static final String TEMP_NS_URI = "http://www.cyderex.com/2009/BPMRoles/Temp";

	/**
	 * The unique instance.
	 */
	public static final RolesEditorWriterFilter INSTANCE = new RolesEditorWriterFilter();

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.IMFWriterFilter#accept(org.dom4j.Element)
	 */
	public boolean accept(Element elem) {
		// Elements in the temporary namespace are dropped from the written model; elements with no
		// namespace have an empty URI and are kept.
		return !TEMP_NS_URI.equals(elem.getNamespaceURI());
	}
}
