package com.cyderex.commons.dom4j.transform;

import org.dom4j.QName;

/**
 * An interface which provides access to the information associated to the
 * node being processed and allows also to modify the node itself.
 * 
 */
public interface NodeEditor extends NodeContext {

	/**
	 * Sets the qualified name of the contextual node.
	 * 
	 * @param name
	 *            The qualified name to set.
	 */
	void setQName(QName name);

	/**
	 * Sets the value of the contextual node.
	 * 
	 * @param value
	 *            The value to set.
	 */
	void setValue(String value);

}
