/*
 * Wraps a required Groovy AST node, exposes it as this node's AST, and reuses its start and end as
 * the expanded positions.
 */
package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.cyderex.commons.transform.Position;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Provide a base implementation for plain (i.e., non-synthetic) {@link GroovyNode}
 * instances.
 */
abstract class AbstractPlainGroovyNode<A extends ASTNode> extends AbstractGroovyNode<A> {

	AbstractPlainGroovyNode(A ast) {
		// Rejects null with NullPointerException, so getReferenceAST never fails its state check
		// for these nodes.
		super(Preconditions.checkNotNull(ast));
	}

	@Override
	public Optional<ASTNode> getAST() {
		return Optional.<ASTNode> of(getReferenceAST());
	}

	public Position getExpandedPosition() {
		return getReferenceASTPosition();
	}

	public Position getExpandedLastPosition() {
		return getReferenceASTLastPosition();
	}

}
