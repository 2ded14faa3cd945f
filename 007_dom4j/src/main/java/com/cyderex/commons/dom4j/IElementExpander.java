package com.cyderex.commons.dom4j;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.QName;

/**
 * Interface for expansion of the <i>dom4j</i> model elements used by {@link FastElement}.
 */
public interface IElementExpander {
	
	/**
	 * Returns a list of attributes of an element to show through the <i>dom4j</i> interface
	 * @param elem the <i>dom4j</i> element to expand
	 * @return a list of attributes
	 */
	List<?> attributeList(IExpandableElement elem);

	/**
	 * Returns an attribute of an element identified by its QName
	 * @param elem the <i>dom4j</i> element to expand
	 * @param qName the QName of the required attribute
	 * @return the attribute for the provided QName
	 */
	Attribute attribute(IExpandableElement elem, QName qName);

}
