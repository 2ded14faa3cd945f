/*
 * Gives every node neutral behavior: it declares and references no tokens, its identity does not
 * depend on its parent, and values pass through unchanged or as proposed. The two methods that
 * recompute a value after reference changes throw instead, so a subclass must override them for
 * any node that returns references.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.dom4j.QName;

/**
 * Default node handler with neutral behavior.
 */
public class DefaultNodeHandler implements NodeHandler {
	@Override
	public boolean isIdentitySharedWithParent(NodeContext node) {
		// False means a node's identity never depends on its parent chain.
		return false;
	}

	@Override
	public Token getDeclaration(NodeContext node) {
		// A null result means the node declares no token.
		return null;
	}

	@Override
	public Scope getDeclarationScope(NodeContext node) {
		return Scope.DOCUMENT;
	}

	@Override
	public Set<Token> getReferences(NodeContext node) {
		// An empty immutable set means the node refers to no tokens.
		return ImmutableSet.of();
	}

	@Override
	public ReferenceType getReferencesType(NodeContext node) {
		return ReferenceType.CERTAIN;
	}

	@Override
	public Set<TokenType> getContainerReferencedTypes(NodeContext node) {
		// No token types are referenced through the node as a container.
		return ImmutableSet.of();
	}

	@Override
	public String computeInitialValue(NodeContext node, String proposedValue) {
		// The caller's proposed value is used as is, including null.
		return proposedValue;
	}

	@Override
	public String computeValueForNewParent(NodeContext node, NodeInfo newParent) {
		// Do not change node value by default
		return node.getValue();
	}

	@Override
	public String computeValueForNewQName(NodeContext node, QName newQName) {
		// Do not change node value by default
		return node.getValue();
	}

	@Override
	public String computeValueForNewValue(NodeContext node, String newValue) {
		// Accept user's value by default
		return newValue;
	}

	/**
	 * Throws rather than returning the old value, so that an unsupported update fails instead of
	 * passing silently.
	 */
	@Override
	public String computeValueForChangedContainerReferences(NodeContext node,
			TokenDelta delta) {
		// Refuses changes by default
		throw new UnsupportedOperationException(
				"Node does not support updating its value when container references change");
	}

	@Override
	public String computeValueForChangedReferences(NodeContext node,
			TokenDelta delta) {
		// Refuses changes by default
		throw new UnsupportedOperationException(
				"Node does not support updating its value when references change");
	}

	@Override
	public int getReferenceChangeDelay(NodeContext node) {
		// Every node gets the same delay of zero.
		return 0;
	}
}
