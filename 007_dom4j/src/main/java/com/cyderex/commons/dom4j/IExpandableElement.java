package com.cyderex.commons.dom4j;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Interface for <i>expandable</i> <i>dom4j</i> model elements.
 * <i>Expandable</i> means that an <i>expander</i> is in charge of computing attributes on demand.
 */
public interface IExpandableElement extends Element {

	/**
	 * Returns the shadow (behind expander) attributes of an element 
	 */
	List<?> shadowAttributes();

	/**
	 * Returns the shadow (behind expander) attribute given a QName by calling the super() method
	 * @param qName the qualified name of the attribute 
	 * @return the attribute
	 */
	Attribute shadowAttribute(QName qName);

}
