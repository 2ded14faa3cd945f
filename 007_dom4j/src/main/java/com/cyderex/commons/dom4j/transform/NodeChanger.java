package com.cyderex.commons.dom4j.transform;

/**
 * A callback object which changes the declarer node of a cloned element.
 * 
 */
public interface NodeChanger {

	/**
	 * Changes the cloned declarer node.
	 * 
	 * @param editor
	 *            The editor of the cloned declarer node.
	 */
	void changeClonedDeclarerNode(NodeEditor editor);

}
