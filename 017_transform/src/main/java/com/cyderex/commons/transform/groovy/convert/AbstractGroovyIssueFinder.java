/*
 * Gives a GroovyIssueFinder a do-nothing default for every hook: each visit returns true, preVisit
 * returns true, and postVisit and each endVisit do nothing. A finder extends it and overrides only
 * the hooks it needs, as TracerIssueFinder does with just preVisit and postVisit. Every hook
 * receives the FinderContext, through which issues are recorded with addIssue.
 */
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
 * Declared abstract although it has no abstract method, so it can only be used through a subclass;
 * one that overrides nothing reports no issues.
 */
public abstract class AbstractGroovyIssueFinder implements GroovyIssueFinder {

	/**
	 * Protected, so only subclasses and classes in this package can call it.
	 */
	protected AbstractGroovyIssueFinder() { }
	
	/**
	 * Defaulting to true means a finder that does not override this raises no objection at the
	 * generic node level. TracerIssueFinder overrides it to print each node and also returns true.
	 */
	public boolean preVisit(GroovyNode node, FinderContext context) {
		return true;
	}

	/**
	 * Empty by default; any per-node state a subclass sets in preVisit, such as
	 * TracerIssueFinder's depth counter, has to be undone in its own override.
	 */
	public void postVisit(GroovyNode node, FinderContext context) { }

	/**
	 * The statement hooks start here; every visit overload in this class returns true, whatever
	 * the node.
	 */
	public boolean visit(BlockStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(ForStatement forLoop, FinderContext context) {
		return true;
	}

	public boolean visit(WhileStatement loop, FinderContext context) {
		return true;
	}

	public boolean visit(DoWhileStatement loop, FinderContext context) {
		return true;
	}

	public boolean visit(IfStatement ifElse, FinderContext context) {
		return true;
	}

	public boolean visit(ExpressionStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(ReturnStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(AssertStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(TryCatchStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(SwitchStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(CaseStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(BreakStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(ContinueStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(ThrowStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(SynchronizedStatement statement, FinderContext context) {
		return true;
	}

	public boolean visit(CatchStatement statement, FinderContext context) {
		return true;
	}

	/**
	 * Java picks an overload by the argument's static type, so an override must use exactly this
	 * parameter type; a method taking a wider type adds a new overload instead of replacing this
	 * one.
	 */
	public boolean visit(MethodCallExpression call, FinderContext context) {
		return true;
	}

	public boolean visit(StaticMethodCallExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(ConstructorCallExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(TernaryExpression expression, FinderContext context) {
		return true;
	}

	/**
	 * ElvisOperatorExpression is a subclass of TernaryExpression in Groovy's AST but has its own
	 * hook, so a finder overriding only the ternary hook sees elvis nodes only if the caller
	 * passes them typed as TernaryExpression.
	 */
	public boolean visit(ElvisOperatorExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(BinaryExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(PrefixExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(PostfixExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(BooleanExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(ClosureExpression expression, FinderContext context) {
		return true;
	}

	/**
	 * ArgumentListExpression extends TupleExpression in Groovy's AST, so the same static-type rule
	 * decides which of these two hooks an argument list reaches.
	 */
	public boolean visit(TupleExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(MapExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(MapEntryExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(ListExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(RangeExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(PropertyExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(AttributeExpression attributeExpression, FinderContext context) {
		return true;
	}

	public boolean visit(FieldExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(MethodPointerExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(ConstantExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(ClassExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(VariableExpression expression, FinderContext context) {
		return true;
	}

	/**
	 * DeclarationExpression extends BinaryExpression, and NotExpression extends BooleanExpression;
	 * a finder interested in both forms may need to override both hooks.
	 */
	public boolean visit(DeclarationExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(GStringExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(ArrayExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(SpreadExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(SpreadMapExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(NotExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(UnaryMinusExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(UnaryPlusExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(BitwiseNegationExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(CastExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(ArgumentListExpression expression, FinderContext context) {
		return true;
	}

	public boolean visit(ClosureListExpression closureListExpression, FinderContext context) {
		return true;
	}

	/**
	 * BytecodeExpression comes from Groovy's classgen package rather than the AST expression
	 * package, yet is handled like every other expression here.
	 */
	public boolean visit(BytecodeExpression expression, FinderContext context) {
		return true;
	}

	/**
	 * The endVisit hooks start here; each one is empty, so overriding any of them is optional.
	 */
	public void endVisit(BlockStatement statement, FinderContext context) { }

	public void endVisit(ForStatement forLoop, FinderContext context) { }

	public void endVisit(WhileStatement loop, FinderContext context) { }

	public void endVisit(DoWhileStatement loop, FinderContext context) { }

	public void endVisit(IfStatement ifElse, FinderContext context) { }

	public void endVisit(ExpressionStatement statement, FinderContext context) { }

	public void endVisit(ReturnStatement statement, FinderContext context) { }

	public void endVisit(AssertStatement statement, FinderContext context) { }

	public void endVisit(TryCatchStatement statement, FinderContext context) { }

	public void endVisit(SwitchStatement statement, FinderContext context) { }

	public void endVisit(CaseStatement statement, FinderContext context) { }

	public void endVisit(BreakStatement statement, FinderContext context) { }

	public void endVisit(ContinueStatement statement, FinderContext context) { }

	public void endVisit(ThrowStatement statement, FinderContext context) { }

	public void endVisit(SynchronizedStatement statement, FinderContext context) { }

	public void endVisit(CatchStatement statement, FinderContext context) { }

	public void endVisit(MethodCallExpression call, FinderContext context) { }

	public void endVisit(StaticMethodCallExpression expression, FinderContext context) { }

	public void endVisit(ConstructorCallExpression expression, FinderContext context) { }

	public void endVisit(TernaryExpression expression, FinderContext context) { }

	public void endVisit(ElvisOperatorExpression expression, FinderContext context) { }

	public void endVisit(BinaryExpression expression, FinderContext context) { }

	public void endVisit(PrefixExpression expression, FinderContext context) { }

	public void endVisit(PostfixExpression expression, FinderContext context) { }

	public void endVisit(BooleanExpression expression, FinderContext context) { }

	public void endVisit(ClosureExpression expression, FinderContext context) { }

	public void endVisit(TupleExpression expression, FinderContext context) { }

	public void endVisit(MapExpression expression, FinderContext context) { }

	public void endVisit(MapEntryExpression expression, FinderContext context) { }

	public void endVisit(ListExpression expression, FinderContext context) { }

	public void endVisit(RangeExpression expression, FinderContext context) { }

	public void endVisit(PropertyExpression expression, FinderContext context) { }

	public void endVisit(AttributeExpression attributeExpression, FinderContext context) { }

	public void endVisit(FieldExpression expression, FinderContext context) { }

	public void endVisit(MethodPointerExpression expression, FinderContext context) { }

	public void endVisit(ConstantExpression expression, FinderContext context) { }

	public void endVisit(ClassExpression expression, FinderContext context) { }

	public void endVisit(VariableExpression expression, FinderContext context) { }

	public void endVisit(DeclarationExpression expression, FinderContext context) { }

	public void endVisit(GStringExpression expression, FinderContext context) { }

	public void endVisit(ArrayExpression expression, FinderContext context) { }

	public void endVisit(SpreadExpression expression, FinderContext context) { }

	public void endVisit(SpreadMapExpression expression, FinderContext context) { }

	public void endVisit(NotExpression expression, FinderContext context) { }

	public void endVisit(UnaryMinusExpression expression, FinderContext context) { }

	public void endVisit(UnaryPlusExpression expression, FinderContext context) { }

	public void endVisit(BitwiseNegationExpression expression, FinderContext context) { }

	public void endVisit(CastExpression expression, FinderContext context) { }

	public void endVisit(ArgumentListExpression expression, FinderContext context) { }

	public void endVisit(ClosureListExpression closureListExpression, FinderContext context) { }

	/**
	 * Last hook; a new node type needs a matching visit and endVisit pair added here so existing
	 * subclasses keep compiling without changes.
	 */
	public void endVisit(BytecodeExpression expression, FinderContext context) { }

}
