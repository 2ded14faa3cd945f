package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A transformation context operating on the nodes of a managed document.
 * 
 */
final class ManagedTransformationContext implements TransformationContext {

	/** The change manager of the handled document. */
	private final ChangeManager manager;

	/**
	 * Creates an instance of {@link ManagedTransformationContext} for the given
	 * change manager.
	 * 
	 * @param manager
	 *            The change manager operating on the nodes.
	 */
	ManagedTransformationContext(ChangeManager manager) {
		// A null manager is rejected at construction.
		this.manager = Preconditions.checkNotNull(manager);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.dom4j.transform.TransformationContext#importNode(T)
	 */
	public <T extends Node> T importNode(T node) {
		// This assumes getManagedNode returns a wrapper of the same node interface as its
		// input.
		return AbstractManagedNode.getManagedNode(node, this.manager);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.dom4j.transform.TransformationContext#importNodes(
	 *  java.lang.Iterable<T>)
	 */
	public <T extends Node> Iterable<T> importNodes(Iterable<T> nodes) {
		// Iterables.transform is lazy, so a node is wrapped each time the result is iterated.
		return Iterables.transform(nodes, new Function<T, T>() {

			public T apply(T node) {
				return AbstractManagedNode.getManagedNode(node,
						ManagedTransformationContext.this.manager);
			}

		});
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.dom4j.transform.TransformationContext#importNodes(
	 *  java.util.Collection<T>)
	 */
	public <T extends Node> Collection<T> importNodes(Collection<T> nodes) {
		// Collections2.transform returns a live view that wraps on access and does not support
		// adding elements.
		return Collections2.transform(nodes, new Function<T, T>() {

			public T apply(T node) {
				return AbstractManagedNode.getManagedNode(node,
						ManagedTransformationContext.this.manager);
			}

		});
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.dom4j.transform.TransformationContext#createElementClone(
	 *  org.dom4j.Branch, org.dom4j.Element, com.cyderex.commons.dom4j.transform.NodeChanger)
	 */
	public Element createElementClone(Branch parent, Element original, 
			NodeChanger changer) {
		// Both arguments must be wrappers; raw nodes are rejected with IllegalArgumentException.
		Preconditions.checkArgument(parent instanceof ManagedBranch, 
				"Parent is not managed by this transformation context");
		Preconditions.checkArgument(original instanceof ManagedElement,
				"Original element is not managed by this transformation context");
		// The manager clones raw nodes, and the result is wrapped before it is returned.
		Element cloned = this.manager.createElementClone(
				(Branch) ((ManagedBranch<?>) parent).node(),
				((ManagedElement) original).node(), changer);
		return AbstractManagedNode.getManagedNode(cloned,
				this.manager);
	}


}
