package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/**
 * An interface supporting the creation of information associated to the
 * initial snapshot of a node.
 * 
 */
public interface NodeInitializer {

	/**
	 * Creates the information associated to the initial snapshot of the
	 * specified node.
	 * 
	 * @param node
	 *            The initialized node.
	 * @return The created information object or null.
	 */
	Object createInitialInfo(Node node);

}
