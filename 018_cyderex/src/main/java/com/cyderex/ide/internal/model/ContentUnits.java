package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IContentUnits;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IContentUnits}.
 */
public class ContentUnits extends WebMLElement implements IContentUnits {

	/**
	 * Qualified element name this class is bound to.
	 */
	public static final QName QNAME = getQName("ContentUnits");

	private static final Class<IContentUnits> PUBLIC_TYPE = IContentUnits.class;

	public ContentUnits(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IContentUnits> getPublicType() {
		return PUBLIC_TYPE;
	}
}
