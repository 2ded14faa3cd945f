package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Optional;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Provide a base implementation for synthetic (i.e. non-plain)
 * {@link GroovyNode} instances which do not have a corresponding
 * Groovy AST node.
 */
abstract class AbstractSyntheticGroovyNode<A extends ASTNode> extends AbstractGroovyNode<A> {

	AbstractSyntheticGroovyNode(A referenceAST) {
		super(referenceAST);
	}

	@Override
	public Optional<ASTNode> getAST() {
		// Absent even when a reference AST exists; that node only supplies arguments and
		// positions.
		return Optional.absent();
	}

}
