package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;

/**
 * Represent an expression output in an expanded template.
 * 
 * @see ExpressionOutput
 */
public class ExpressionOutput extends AbstractSyntheticGroovyNode<MethodCallExpression> implements TemplateNode {

	public static final String METHOD_NAME = "__expExpression";

	/**
	 * Weak keys compare statements by identity; entries vanish once the statement or the node is
	 * unreferenced.
	 */
	private static final ConcurrentMap<ExpressionStatement, ExpressionOutput> CACHE = new MapMaker().weakKeys()
			.weakValues().concurrencyLevel(1).makeMap();

	/**
	 * Determine whether a given Groovy AST node represents an expression output.
	 * 
	 * @param statement
	 *            the Groovy AST node
	 * @return {@code true} if the node represents an expression output,
	 *         {@code false} otherwise
	 */
	public static boolean isValidAST(ExpressionStatement statement) {
		Preconditions.checkNotNull(statement);
		Expression expr = statement.getExpression();
		if (expr instanceof MethodCallExpression) {
			return ExpressionOutput.METHOD_NAME.equals(((MethodCallExpression) expr).getMethodAsString());
		}
		return false;
	}

	/**
	 * Create an expression output based on the corresponding Groovy AST node.
	 * 
	 * @param statement
	 *            the Groovy AST node
	 * @throws IllegalArgumentException
	 *             if the given Groovy AST node does not represent an expression
	 *             output
	 */
	public static ExpressionOutput of(ExpressionStatement statement) {
		// If two threads race, putIfAbsent keeps the first instance, so callers always share one
		// ExpressionOutput per statement.
		ExpressionOutput node = CACHE.get(statement);
		if (node == null) {
			ExpressionOutput otherNode = CACHE.putIfAbsent(statement, node = new ExpressionOutput(statement));
			node = otherNode != null ? otherNode : node;
		}
		return node;
	}

	private ExpressionOutput(ExpressionStatement statement) {
		super((MethodCallExpression) statement.getExpression());
		// Statements calling a different method are rejected with IllegalArgumentException before
		// caching.
		Preconditions.checkArgument(isValidAST(statement), "AST node %s does not represent an expression output",
				statement);
	}

	/**
	 * Return the expression output's expression.
	 */
	public Expression getExpression() {
		TupleExpression argsExpr = (TupleExpression) getReferenceAST().getArguments();
		// The wrapped expression is the first call argument, returned as is rather than as a node
		// wrapper.
		return argsExpr.getExpression(0);
	}

	@Override
	public String toString() {
		return new StringBuilder("ExpressionOutput [").append(getExpression()).append("]").toString();
	}

}
