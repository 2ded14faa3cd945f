package com.cyderex.commons.dom4j.transform;

import java.util.Set;

import org.dom4j.QName;

/**
 * Handles the declarations and references of the nodes being transformed.
 * 
 */
public interface NodeHandler {

	/** Constant for when the affected node must be changed right away. */
	int NO_DELAY = 0;

	/**
	 * Returns true if the node shares its identity with its parent.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @return True if the node shares its identity with its parent.
	 */
	boolean isIdentitySharedWithParent(NodeContext wrapper);

	/**
	 * Returns the declaration of this node or null.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @return The declaration of this node or null.
	 */
	Token getDeclaration(NodeContext wrapper);

	/**
	 * Returns the scope of the token declared by this node.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @return The scope of the token declared by this node.
	 */
	Scope getDeclarationScope(NodeContext wrapper);

	/**
	 * Returns the tokens referenced by the value of this node.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @return The tokens referenced by the value of this node.
	 */
	Set<Token> getReferences(NodeContext wrapper);

	/**
	 * Returns the type of the references made by this node or null.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @return The type of the references made by this node or null.
	 */
	ReferenceType getReferencesType(NodeContext wrapper);

	/**
	 * Returns the types of the tokens that this node may reference through its
	 * container nodes.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @return The types of the tokens that this node may reference through its
	 *         container nodes.
	 */
	Set<TokenType> getContainerReferencedTypes(NodeContext wrapper);

	/**
	 * Computes the initial value of a node.
	 * 
	 * @param wrapper
	 *            The wrapper of the node.
	 * @param initialValue
	 *            The initial value of the node.
	 * @return The value the node should be initialized to.
	 */
	String computeInitialValue(NodeContext wrapper, String initialValue);

	/**
	 * Called whenever a node is being attached to a new parent.
	 * 
	 * @param wrapper
	 *            The wrapper of the moved node.
	 * @param newParent
	 *            The new parent of the node.
	 * @return Returns the new value for this node or null if its value
	 *         should not be changed.
	 */
	String computeValueForNewParent(NodeContext wrapper, NodeInfo newParent);

	/**
	 * Called whenever the qualified name of a node is changed.
	 * 
	 * @param wrapper
	 *            The node wrapper.
	 * @param qname
	 *            The qualified name.
	 * @return The new value for this node.
	 */
	String computeValueForNewQName(NodeContext wrapper, QName qname);

	/**
	 * Called whenever the value of a node is changed directly.
	 * 
	 * @param wrapper
	 *            The wrapper of a node being modified.
	 * @param value
	 *            The value.
	 * @return The new value to set to the modified node.
	 */
	String computeValueForNewValue(NodeContext wrapper, String value);

	/**
	 * Called to update the contents of a node due to a change of the
	 * references of its containers.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @param change
	 *            The delta of the container token references.
	 * @return The new value for that node or null if its value should not be
	 *         changed.
	 */
	String computeValueForChangedContainerReferences(NodeContext wrapper,
			TokenDelta change);

	/**
	 * Called to update the contents of a node due to a change of a
	 * reference.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @param change
	 *            The delta of the token references.
	 * @return The new value for that node or null if its value should not be
	 *         changed.
	 */
	String computeValueForChangedReferences(NodeContext wrapper,
			TokenDelta change);

	/**
	 * Returns the delay to wait before updating the contextual node due to a
	 * change in the references. {@link #NO_DELAY} means the update starts
	 * right away.
	 * 
	 * @param wrapper
	 *            The wrapper of the node being considered.
	 * @return The delay to wait before updating the contextual node due to a
	 *         change in the references.
	 */
	int getReferenceChangeDelay(NodeContext wrapper);

}
