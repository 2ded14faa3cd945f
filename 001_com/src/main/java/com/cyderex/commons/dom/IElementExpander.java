/*
 * Answers FastElement.attribute and attributeList before the stored attributes are read; each
 * method is given the element being asked.
 */
package com.cyderex.commons.dom;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.QName;

/**
 * Computes the attributes of the {@link FastElement}s of an {@link IExpandableDocument} on demand.
 * A null answer lets the element use its stored attributes.
 */
public interface IElementExpander {

	List attributeList(FastElement elem);

	Attribute attribute(FastElement elem, QName qName);

}
