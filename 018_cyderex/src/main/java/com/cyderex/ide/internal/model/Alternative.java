/*
 * Exposes a model "Alternative" element and its child pages through the shared element base class.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IPage;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IAlternative}.
 */
public class Alternative extends WebMLElement implements IAlternative {

	/**
	 * Qualified element name this class is bound to.
	 */
	public static final QName QNAME = getQName("Alternative");

	private static final Class<IAlternative> PUBLIC_TYPE = IAlternative.class;

	public Alternative(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IAlternative> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IPage> getPageList() {
		// The relative path "Page" names this element's child Page elements.
		return selectElements("Page");
	}
}
