/*
 * Declares what a transform offers its callers: importing single nodes or collections of nodes,
 * and cloning an element under a parent through a NodeChanger.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.Collection;

import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.Node;

public interface TransformationContext {
	<T extends Node> T importNode(T node);
	<T extends Node> Iterable<T> importNodes(Iterable<T> nodes);
	<T extends Node> Collection<T> importNodes(Collection<T> nodes);
	Element createElementClone(Branch parent, Element original,
			NodeChanger changer);
}
