/*
 * Keeps an optional reference Groovy AST node for subclasses and turns its one-based start and end
 * line and column into zero-based Position values, throwing when the node is missing or has no
 * positive position.
 */
package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Preconditions;
import com.cyderex.commons.transform.Position;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Provide a base implementation for {@link GroovyNode} instances.
 */
abstract class AbstractGroovyNode<A extends ASTNode> implements GroovyNode {

	@Nullable
	private A referenceAST;

	AbstractGroovyNode(@Nullable A referenceAST) {
		this.referenceAST = referenceAST;
	}

	protected final A getReferenceAST() {
		// Fails with IllegalStateException when the node was built with a null reference.
		Preconditions.checkState(referenceAST != null, "Reference AST node is not available");
		return referenceAST;
	}

	protected final Position getReferenceASTPosition() {
		if (referenceAST != null) {
			int line = referenceAST.getLineNumber();
			int column = referenceAST.getColumnNumber();
			if (line > 0 && column > 0) {
				return new Position(-1, line - 1, column - 1);
			}
		}
		throw new UnsupportedOperationException("Node has no position in the input document");
	}

	protected final Position getReferenceASTLastPosition() {
		if (referenceAST != null) {
			int line = referenceAST.getLastLineNumber();
			int column = referenceAST.getLastColumnNumber();
			if (line > 0 && column > 0) {
				return new Position(-1, line - 1, column - 1);
			}
		}
		throw new UnsupportedOperationException("Node has no last position in the input document");
	}

}
