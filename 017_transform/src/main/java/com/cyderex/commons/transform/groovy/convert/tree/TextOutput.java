package com.cyderex.commons.transform.groovy.convert.tree;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;

/**
 * Represent a text output in an expanded template.
 * 
 * 
 * @see TextOutput
 */
public class TextOutput extends AbstractSyntheticGroovyNode<MethodCallExpression> implements TemplateNode {

  public static final String METHOD_NAME = "__expText";

  /**
   * Weak keys compare statements by identity; entries disappear once the statement or node is
   * unreferenced.
   */
  private static final ConcurrentMap<ExpressionStatement, TextOutput> CACHE = new MapMaker().weakKeys().weakValues().concurrencyLevel(1).makeMap();

  /**
   * Determine whether a given Groovy AST node represents a text output.
   * 
   * @param statement
   *          the Groovy AST node
   * @return {@code true} if the node represents a text output, {@code false}
   *         otherwise
   */
  public static boolean isValidAST(ExpressionStatement statement) {
    Preconditions.checkNotNull(statement);
    Expression expr = statement.getExpression();
    if (expr instanceof MethodCallExpression) {
      return TextOutput.METHOD_NAME.equals(((MethodCallExpression) expr).getMethodAsString());
    }
    return false;
  }

  /**
   * Create a text output based on the corresponding Groovy AST node.
   * 
   * @param statement
   *          the Groovy AST node
   * @throws IllegalArgumentException
   *           if the given Groovy AST node does not represent a text output
   */
  public static TextOutput of(ExpressionStatement statement) {
    // Racing callers may both construct a node; putIfAbsent keeps the first one, so each statement
    // maps to a single TextOutput.
    TextOutput node = CACHE.get(statement);
    if (node == null) {
      TextOutput otherNode = CACHE.putIfAbsent(statement, node = new TextOutput(statement));
      node = otherNode != null ? otherNode : node;
    }
    return node;
  }

  private TextOutput(ExpressionStatement statement) {
    super((MethodCallExpression) statement.getExpression());
    // Rejects statements calling another method before caching, with IllegalArgumentException.
    Preconditions.checkArgument(isValidAST(statement), "AST node %s does not represent a text output", statement);
  }

  /**
   * Return the text output's content.
   */
  public String getText() {
    TupleExpression argsExpr = (TupleExpression) getReferenceAST().getArguments();
    // The text is the first argument's constant value, returned as is, unlike Directive, which
    // hex-decodes it.
    return ((ConstantExpression) argsExpr.getExpression(0)).getText();
  }

  @Override
  public String toString() {
    return new StringBuilder("TextOutput [").append(getText()).append("]").toString();
  }
}
