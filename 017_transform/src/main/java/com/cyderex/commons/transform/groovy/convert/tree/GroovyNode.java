package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Optional;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Represent a node in a tree corresponding to a translation of a
 * Groovy script or template.
 */
public interface GroovyNode {

	/**
	 * Get the corresponding Groovy AST node, Returns an absent optional
	 * if the node has no corresponding AST node, i.e., it is a synthetic node.
	 */
	Optional<ASTNode> getAST();

}
