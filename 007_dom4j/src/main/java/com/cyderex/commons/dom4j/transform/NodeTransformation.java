package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/**
 * A transformation executed on the nodes matched by a {@link Rule}.
 * 
 */
public interface NodeTransformation {

	/**
	 * Executes a transformation on the specified node.
	 * 
	 * @param node
	 *            The transformed node.
	 * @param context
	 *            The transformation context.
	 */
	void transform(Node node, TransformationContext context);

}
