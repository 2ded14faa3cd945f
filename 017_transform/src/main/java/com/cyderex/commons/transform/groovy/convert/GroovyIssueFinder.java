package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.GroovyNode;

import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ArrayExpression;
import org.codehaus.groovy.ast.expr.AttributeExpression;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.BitwiseNegationExpression;
import org.codehaus.groovy.ast.expr.BooleanExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ClosureListExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.ElvisOperatorExpression;
import org.codehaus.groovy.ast.expr.FieldExpression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.ListExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.MethodPointerExpression;
import org.codehaus.groovy.ast.expr.NotExpression;
import org.codehaus.groovy.ast.expr.PostfixExpression;
import org.codehaus.groovy.ast.expr.PrefixExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.RangeExpression;
import org.codehaus.groovy.ast.expr.SpreadExpression;
import org.codehaus.groovy.ast.expr.SpreadMapExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.TernaryExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.UnaryMinusExpression;
import org.codehaus.groovy.ast.expr.UnaryPlusExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.AssertStatement;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.BreakStatement;
import org.codehaus.groovy.ast.stmt.CaseStatement;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ContinueStatement;
import org.codehaus.groovy.ast.stmt.DoWhileStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.ast.stmt.IfStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.SwitchStatement;
import org.codehaus.groovy.ast.stmt.SynchronizedStatement;
import org.codehaus.groovy.ast.stmt.ThrowStatement;
import org.codehaus.groovy.ast.stmt.TryCatchStatement;
import org.codehaus.groovy.ast.stmt.WhileStatement;
import org.codehaus.groovy.classgen.BytecodeExpression;

/**
 * Hooks for walking a Groovy AST. preVisit and postVisit take any node wrapped as a GroovyNode.
 * Each statement and expression class also gets its own visit and endVisit pair. Every boolean
 * hook decides only whether the children of the node at hand are visited.
 */
public interface GroovyIssueFinder {

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean preVisit(GroovyNode groovyNode, FinderContext context);

  /**
   * GroovyMetadataFinder increments its depth in preVisit and decrements it here. It therefore
   * needs exactly one postVisit call for each preVisit call, or the stored depths drift.
   */
  void postVisit(GroovyNode groovyNode, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(BlockStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ForStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(WhileStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(DoWhileStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(IfStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ExpressionStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ReturnStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(AssertStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(TryCatchStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(SwitchStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(CaseStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(BreakStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ContinueStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ThrowStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(SynchronizedStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(CatchStatement node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(MethodCallExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(StaticMethodCallExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ConstructorCallExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(TernaryExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ElvisOperatorExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(BinaryExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(PrefixExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(PostfixExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(BooleanExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ClosureExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(TupleExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(MapExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(MapEntryExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ListExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(RangeExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(PropertyExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(AttributeExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(FieldExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(MethodPointerExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ConstantExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ClassExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(VariableExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(DeclarationExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(GStringExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ArrayExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(SpreadExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(SpreadMapExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(NotExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(UnaryMinusExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(UnaryPlusExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(BitwiseNegationExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(CastExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ArgumentListExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(ClosureListExpression node, FinderContext context);

  /**
   * @return {@code true} to keep visiting children, {@code false} to skip
   *     children.
   */
  boolean visit(BytecodeExpression node, FinderContext context);

  /**
   * The endVisit hooks mirror the visit hooks type by type. They return nothing, since the choice
   * to skip children was already made by the matching visit call.
   */
  void endVisit(BlockStatement node, FinderContext context);

  void endVisit(ForStatement node, FinderContext context);

  void endVisit(WhileStatement node, FinderContext context);

  void endVisit(DoWhileStatement node, FinderContext context);

  void endVisit(IfStatement node, FinderContext context);

  void endVisit(ExpressionStatement node, FinderContext context);

  void endVisit(ReturnStatement node, FinderContext context);

  void endVisit(AssertStatement node, FinderContext context);

  void endVisit(TryCatchStatement node, FinderContext context);

  void endVisit(SwitchStatement node, FinderContext context);

  void endVisit(CaseStatement node, FinderContext context);

  void endVisit(BreakStatement node, FinderContext context);

  void endVisit(ContinueStatement node, FinderContext context);

  void endVisit(ThrowStatement node, FinderContext context);

  void endVisit(SynchronizedStatement node, FinderContext context);

  void endVisit(CatchStatement node, FinderContext context);

  void endVisit(MethodCallExpression node, FinderContext context);

  void endVisit(StaticMethodCallExpression node, FinderContext context);

  void endVisit(ConstructorCallExpression node, FinderContext context);

  void endVisit(TernaryExpression node, FinderContext context);

  void endVisit(ElvisOperatorExpression node, FinderContext context);

  void endVisit(BinaryExpression node, FinderContext context);

  void endVisit(PrefixExpression node, FinderContext context);

  void endVisit(PostfixExpression node, FinderContext context);

  void endVisit(BooleanExpression node, FinderContext context);

  void endVisit(ClosureExpression node, FinderContext context);

  void endVisit(TupleExpression node, FinderContext context);

  void endVisit(MapExpression node, FinderContext context);

  void endVisit(MapEntryExpression node, FinderContext context);

  void endVisit(ListExpression node, FinderContext context);

  void endVisit(RangeExpression node, FinderContext context);

  void endVisit(PropertyExpression node, FinderContext context);

  void endVisit(AttributeExpression node, FinderContext context);

  void endVisit(FieldExpression node, FinderContext context);

  void endVisit(MethodPointerExpression node, FinderContext context);

  void endVisit(ConstantExpression node, FinderContext context);

  void endVisit(ClassExpression node, FinderContext context);

  void endVisit(VariableExpression node, FinderContext context);

  void endVisit(DeclarationExpression node, FinderContext context);

  void endVisit(GStringExpression node, FinderContext context);

  void endVisit(ArrayExpression node, FinderContext context);

  void endVisit(SpreadExpression node, FinderContext context);

  void endVisit(SpreadMapExpression node, FinderContext context);

  void endVisit(NotExpression node, FinderContext context);

  void endVisit(UnaryMinusExpression node, FinderContext context);

  void endVisit(UnaryPlusExpression node, FinderContext context);

  void endVisit(BitwiseNegationExpression node, FinderContext context);

  void endVisit(CastExpression node, FinderContext context);

  void endVisit(ArgumentListExpression node, FinderContext context);

  void endVisit(ClosureListExpression node, FinderContext context);

  void endVisit(BytecodeExpression node, FinderContext context);
}
