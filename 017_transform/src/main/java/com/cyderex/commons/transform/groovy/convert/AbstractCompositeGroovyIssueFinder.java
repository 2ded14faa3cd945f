/*
 * Fans each Groovy AST callback out to a list of child finders and narrows that list as the tree
 * is descended, so a child that returns false for a node is left out of every callback for that
 * node's descendants. Every preVisit or visit overload runs the same loop: beginPreVisit hands out
 * an iterator over the list on top of findersStack, processPreVisit records each child's answer,
 * and endPreVisit pushes the children that accepted and reports whether any did. Every postVisit
 * or endVisit overload calls beginPostVisit, which pops that list and iterates the one beneath it,
 * then calls endPostVisit. The stack stays balanced only while each completed pre-visit call is
 * matched by exactly one post-visit call for the same node, in nesting order.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.cyderex.commons.transform.groovy.convert.tree.GroovyNode;

import java.util.Deque;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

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
 * Base class for composite GroovyIssueFinder implementations.
 */
abstract class AbstractCompositeGroovyIssueFinder<T extends GroovyIssueFinder>
		implements GroovyIssueFinder {
	/**
	 * One entry per node currently being visited, plus the constructor's full list at the bottom.
	 * The top entry holds the children that will be asked about the next node down. A pre-visit
	 * pushes the accepting subset and the matching post-visit pops it, so the bottom list survives
	 * as long as calls pair up.
	 */
	private final Deque<ImmutableList<T>> findersStack = Queues.newArrayDeque();
	/**
	 * Working list for the pre-visit in progress. It stays null while every child so far has
	 * accepted. It is created at the first rejection, and from then on only accepting children are
	 * appended. endPreVisit resets it to null so the next node starts fresh.
	 */
	@Nullable private List<T> nextFinders = null;
	/**
	 * Guards the shared nextFinders field. beginPreVisit fails with IllegalStateException if this
	 * same instance is asked to pre-visit again before endPreVisit has run, and processPreVisit
	 * and endPreVisit fail if no pre-visit was begun.
	 */
	private boolean preVisiting = false;
	/**
	 * Same guard for the post-visit side. It is independent of preVisiting and only catches this
	 * instance being re-entered between beginPostVisit and endPostVisit.
	 */
	private boolean postVisiting = false;

	/**
	 * Seeds the stack with the full child list, which every top-level node is offered. Guava's
	 * ImmutableList.copyOf rejects null elements with a NullPointerException, and an empty
	 * argument list makes every pre-visit return false.
	 */
	AbstractCompositeGroovyIssueFinder(T... finders) {
		this.findersStack.push(ImmutableList.copyOf(finders));
	}

	/**
	 * Iterable variant with the same seeding and the same null-element rule.
	 */
	AbstractCompositeGroovyIssueFinder(Iterable<? extends T> finders) {
		this.findersStack.push(ImmutableList.copyOf(finders));
	}

	/**
	 * Asks each child in list order and returns true when at least one child accepted the node. A
	 * child that returns false still receives the matching postVisit, but none of the callbacks
	 * for nodes inside this one.
	 */
	@Override
	public boolean preVisit(GroovyNode node, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			// processPreVisit must run straight after iter.next(), because it uses
			// iter.previousIndex() to find which child produced this answer.
			processPreVisit(iter, iter.next().preVisit(node, context));
		}
		// Pushes this node's accepting list and resets the per-call state. The caller's matching
		// postVisit pops it again.
		return endPreVisit();
	}

	/**
	 * Post-visit counterpart of preVisit. It takes no answers and narrows nothing; it only unwinds
	 * the stack entry that the paired pre-visit pushed.
	 */
	@Override
	public void postVisit(GroovyNode node, FinderContext context) {
		// After beginPostVisit pops, the iterator walks the list that was offered this node in the
		// pre-visit, not the narrowed list that was used for its children.
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			// Rejecting children are included here, because they were asked about this node even
			// though they were skipped below it.
			iter.next().postVisit(node, context);
		}
		// Clears the reentrancy flag. Nothing is pushed or popped here.
		endPostVisit();
	}

	/**
	 * Worked example with children [A,B,C] at the bottom of the stack. In visit(BlockStatement), A
	 * accepts, B rejects and C accepts, so [A,C] is pushed and true is returned. In a nested
	 * visit(ExpressionStatement) over [A,C], both reject, so an empty list is pushed and false is
	 * returned. endVisit(ExpressionStatement) pops the empty list and notifies A and C.
	 * endVisit(BlockStatement) pops [A,C] and notifies A, B and C.
	 */
	@Override
	public boolean visit(BlockStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ForStatement forLoop, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(forLoop, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(WhileStatement loop, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(loop, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(DoWhileStatement loop, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(loop, context));
		}
		return endPreVisit();
	}

	/**
	 * Each overload differs only in the argument type, which picks the same-typed visit overload
	 * on every child at compile time. The narrowing and stacking logic is shared through the
	 * protected helpers.
	 */
	@Override
	public boolean visit(IfStatement ifElse, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(ifElse, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ExpressionStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ReturnStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(AssertStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(TryCatchStatement tryCatch, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(tryCatch, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(SwitchStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(CaseStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(BreakStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ContinueStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ThrowStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(SynchronizedStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(CatchStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(statement, context));
		}
		return endPreVisit();
	}

	/**
	 * A child dropped at an enclosing node is absent from the top list here, so it is not
	 * consulted for this call expression. Nothing re-adds a child until the enclosing node's
	 * post-visit pops the narrowed list.
	 */
	@Override
	public boolean visit(MethodCallExpression call, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(call, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(StaticMethodCallExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ConstructorCallExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(TernaryExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ElvisOperatorExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(BinaryExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(PrefixExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(PostfixExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(BooleanExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	/**
	 * Same loop as every other pre-visit overload. Whatever list is pushed here becomes the set of
	 * children asked about anything nested inside this closure.
	 */
	@Override
	public boolean visit(ClosureExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(TupleExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(MapExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(MapEntryExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ListExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(RangeExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(PropertyExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(AttributeExpression attributeExpression,
			FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(attributeExpression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(FieldExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(MethodPointerExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ConstantExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ClassExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(VariableExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(DeclarationExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(GStringExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ArrayExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(SpreadExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(SpreadMapExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(NotExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(UnaryMinusExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(UnaryPlusExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(BitwiseNegationExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(CastExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(ArgumentListExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	@Override
	public boolean visit(
			ClosureListExpression closureListExpression,
			FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(closureListExpression, context));
		}
		return endPreVisit();
	}

	/**
	 * Last of the pre-visit overloads. Each one pairs with an endVisit overload of the same
	 * parameter type further down.
	 */
	@Override
	public boolean visit(BytecodeExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPreVisit();
		while (iter.hasNext()) {
			processPreVisit(iter, iter.next().visit(expression, context));
		}
		return endPreVisit();
	}

	/**
	 * Pairs with visit(BlockStatement). The pop inside beginPostVisit removes the list that visit
	 * pushed, so calling this without the matching visit would unwind the wrong entry.
	 */
	@Override
	public void endVisit(BlockStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ForStatement forLoop, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(forLoop, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(WhileStatement loop, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(loop, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(DoWhileStatement loop, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(loop, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(IfStatement ifElse, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(ifElse, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ExpressionStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ReturnStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(AssertStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(TryCatchStatement tryCatch, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(tryCatch, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(SwitchStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(CaseStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(BreakStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ContinueStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ThrowStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(SynchronizedStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(CatchStatement statement, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(statement, context);
		}
		endPostVisit();
	}

	/**
	 * Post-visit overloads return nothing, so there are no answers to combine. Every child on the
	 * restored list is simply called in order.
	 */
	@Override
	public void endVisit(MethodCallExpression call, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(call, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(StaticMethodCallExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ConstructorCallExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(TernaryExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ElvisOperatorExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(BinaryExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(PrefixExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(PostfixExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(BooleanExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ClosureExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(TupleExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(MapExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(MapEntryExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ListExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(RangeExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(PropertyExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(AttributeExpression attributeExpression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(attributeExpression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(FieldExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(MethodPointerExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ConstantExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ClassExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(VariableExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(DeclarationExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(GStringExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ArrayExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(SpreadExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(SpreadMapExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(NotExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(UnaryMinusExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(UnaryPlusExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(BitwiseNegationExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(CastExpression expression, FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(ArgumentListExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	@Override
	public void endVisit(
			ClosureListExpression closureListExpression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(closureListExpression, context);
		}
		endPostVisit();
	}

	/**
	 * Last of the post-visit overloads. It follows the same pop-then-iterate pattern as the rest.
	 */
	@Override
	public void endVisit(BytecodeExpression expression,
			FinderContext context) {
		ListIterator<T> iter = beginPostVisit();
		while (iter.hasNext()) {
			iter.next().endVisit(expression, context);
		}
		endPostVisit();
	}

	/**
	 * Starts one pre-visit round and returns an iterator over the children offered the current
	 * node. Subclasses that override a visit method should keep the same begin,
	 * process-after-each-next, end sequence, or the stack and the flag go out of step.
	 */
	protected final ListIterator<T> beginPreVisit() {
		// Fails if a previous round on this instance has not reached endPreVisit, since
		// nextFinders can only track one round.
		Preconditions.checkState(!this.preVisiting, "Pre-visit already in progress");
		this.preVisiting = true;
		// The top list belongs to the enclosing node, or is the constructor's list at the root. It
		// is only read here; the iterator is never used to modify it.
		return this.findersStack.peek().listIterator();
	}

	/**
	 * Records one child's answer for the current round. Trace over [A,B,C] with answers true,
	 * false, true: A leaves nextFinders null; B creates it as [A]; C is appended, giving [A,C]. If
	 * A rejects first, the list starts empty. If nobody rejects, nextFinders stays null and
	 * endPreVisit reuses the whole top list.
	 */
	protected final void processPreVisit(ListIterator<T> iter, boolean result) {
		Preconditions.checkState(this.preVisiting, "Pre-visit not in progress");
		// Only a false answer can switch from the implicit all-accepted state to an explicit list.
		// A true answer before any rejection needs no bookkeeping.
		if (!result) {
			// on the first rejecting finder, keep the accepting finders that preceded it
			if (this.nextFinders == null) {
				this.nextFinders = Lists.newArrayList();
				// After next(), previousIndex() is the index of the child that just answered.
				// subList(0, index) therefore covers exactly the children before it, all of which
				// accepted, or nextFinders would already exist.
				this.nextFinders.addAll(this.findersStack.peek().subList(0, iter.previousIndex()));
			}
		}
		// Once a list exists, each later acceptor is appended in iteration order, so the pushed
		// list keeps the original relative order of the children. The rejecting child itself is
		// never added because result is false for it.
		if (this.nextFinders != null && result) {
			this.nextFinders.add(this.findersStack.peek().get(iter.previousIndex()));
		}
	}

	/**
	 * Closes the round and returns true when at least one child accepted. A false return comes
	 * from an empty pushed list, which still needs its matching post-visit to be popped.
	 */
	protected final boolean endPreVisit() {
		Preconditions.checkState(this.preVisiting, "Pre-visit not in progress");
		// A null nextFinders means no child rejected, so the current top list is reused in full.
		// Otherwise the narrowed list, possibly empty, is frozen before it is pushed.
		ImmutableList<T> finalNextFinders = ImmutableList.copyOf(Objects.firstNonNull(this.nextFinders, this.findersStack.peek()));
		this.preVisiting = false;
		// Reset so the next round starts in the all-accepted state again.
		this.nextFinders = null;
		// Pushing even an empty list keeps one stack entry per pre-visited node, which is what
		// lets beginPostVisit pop unconditionally.
		this.findersStack.push(finalNextFinders);
		// For example, with children [A,B] that both reject, the pushed list is empty and false is
		// returned.
		return !finalNextFinders.isEmpty();
	}

	/**
	 * Starts one post-visit round. It drops the entry pushed for this node and returns an iterator
	 * over the list that was offered this node in its pre-visit.
	 */
	protected final ListIterator<T> beginPostVisit() {
		Preconditions.checkState(!this.postVisiting, "Post-visit already in progress");
		this.postVisiting = true;
		// Removes the narrowed list for this node's children. Nested post-visits must already have
		// popped their own entries for this to be the right one.
		this.findersStack.pop();
		// The list now on top is the one the paired pre-visit iterated, so the same children,
		// accepting or not, receive the post-visit.
		return this.findersStack.peek().listIterator();
	}

	/**
	 * Closes the post-visit round; it must follow beginPostVisit on this instance.
	 */
	protected final void endPostVisit() {
		Preconditions.checkState(this.postVisiting, "Post-visit not in progress");
		// Only the flag changes here. The stack was already unwound in beginPostVisit.
		this.postVisiting = false;
	}
}
