package com.cyderex.commons.dom4j.transform;

import org.dom4j.QName;

/**
 * An object which provides information about a node.
 * 
 */
public interface NodeInfo {

	/**
	 * Returns the type of the contextual node.
	 * 
	 * @return The type of the contextual node.
	 */
	short getType();

	/**
	 * Returns the qualified name of the contextual node.
	 * 
	 * @return The qualified name of the contextual node.
	 */
	QName getQName();

	/**
	 * Returns the information associated to the initial snapshot of the
	 * contextual node.
	 * 
	 * @return The information associated to the initial snapshot of the
	 *         contextual node.
	 */
	Object getInitialInfo();

}
