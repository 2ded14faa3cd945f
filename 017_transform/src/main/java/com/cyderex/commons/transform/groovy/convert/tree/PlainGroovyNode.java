package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Represent a plain node in a tree corresponding to a translation of a
 * Groovy script or template.
 */
public final class PlainGroovyNode extends AbstractPlainGroovyNode<ASTNode> implements TemplateNode, ScriptNode {

	/**
	 * Keys are compared by identity, so two distinct AST nodes that look equal get separate
	 * wrappers.
	 */
	private static final ConcurrentMap<ASTNode, PlainGroovyNode> CACHE = new MapMaker().weakKeys().weakValues()
			.concurrencyLevel(1).makeMap();

	/**
	 * Create a plain node based on the given Groovy AST node.
	 * 
	 * @throws NullPointerException
	 *             if {@code astNode} is {@code null}
	 */
	public static PlainGroovyNode of(ASTNode astNode) {
		// A null astNode makes the map lookup throw NullPointerException, as the Javadoc states.
		PlainGroovyNode node = CACHE.get(astNode);
		if (node == null) {
			// The first stored instance wins a race, so each AST node has exactly one wrapper
			// while it is reachable.
			PlainGroovyNode otherNode = CACHE.putIfAbsent(astNode, node = new PlainGroovyNode(astNode));
			node = otherNode != null ? otherNode : node;
		}
		return node;
	}

	private PlainGroovyNode(ASTNode astNode) {
		super(astNode);
	}

	@Override
	public String toString() {
		return getReferenceAST().toString();
	}

}
