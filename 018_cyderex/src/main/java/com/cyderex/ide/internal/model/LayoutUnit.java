/*
 * Wraps a layout:Unit element and splits its children into three typed lists, layout attributes,
 * fields and links, each matched by its layout-prefixed element name.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ILayoutUnit}.
 */
public class LayoutUnit extends WebMLElement implements ILayoutUnit {

	public static final QName QNAME = getQName("layout:Unit");

	private static final Class<ILayoutUnit> PUBLIC_TYPE = ILayoutUnit.class;

	public LayoutUnit(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ILayoutUnit> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ILayoutAttribute> getLayoutAttributeList() {
		// The local names Attribute and Link are also used by Entity attributes and navigation
		// links, so the layout: prefix is what keeps these lists separate.
		return selectElements("layout:Attribute");
	}

	public List<ILayoutField> getLayoutFieldList() {
		return selectElements("layout:Field");
	}

	public List<ILayoutLink> getLayoutLinkList() {
		return selectElements("layout:Link");
	}
}
