package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IColumn;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IColumn}.
 */
public class Column extends WebMLElement implements IColumn {

	/**
	 * Exposes a "Column" element of the "temp:" namespace; it adds only its name and public type.
	 */
	public static final QName QNAME = getQName("temp:Column");

	/**
	 * Returned by getPublicType as the interface this element is seen as.
	 */
	private static final Class<IColumn> PUBLIC_TYPE = IColumn.class;

	public Column(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IColumn> getPublicType() {
		return PUBLIC_TYPE;
	}
}
