/*
 * Adapts the Groovy compiler's CodeVisitorSupport traversal to a GroovyIssueFinder callback
 * protocol. Each overridden visit method runs a fixed sequence for its node: preVisit, a typed
 * finder.visit, the superclass walk over children, a typed finder.endVisit, then postVisit. A
 * private stack of the nodes currently being entered lets the generic preVisit and postVisit hooks
 * fire once per node object, even when a superclass method passes that same object straight on to
 * another visit overload. The finder controls pruning: a false result from its preVisit or its
 * typed visit skips the children. Even then, endVisit and postVisit still run, so the stack stays
 * balanced. The context given to the constructor is handed unchanged to every callback.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.google.common.collect.Queues;
import com.cyderex.commons.transform.groovy.convert.tree.PlainGroovyNode;

import java.util.Deque;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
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
 * F lets subclasses call methods of their own finder type without casts; the finder and context
 * are fixed for the visitor's lifetime, and the constructor rejects null for either.
 */
abstract class AbstractGroovyIssueFinderVisitor<F extends GroovyIssueFinder>
		extends CodeVisitorSupport {
	protected final F finder;
	protected final FinderContext context;

	/**
	 * Holds the nodes that have been entered and not yet left, innermost on top. There is one push
	 * per visit call, so the same node sits on the stack twice when a visit method hands it
	 * directly to another overload. The stack is per instance, so sharing one instance across
	 * threads would interleave pushes and pops.
	 */
	private final Deque<ASTNode> stack;

	AbstractGroovyIssueFinderVisitor(final F finder,
			final FinderContext context) {
		this.stack = Queues.newArrayDeque();
		this.finder = Preconditions.checkNotNull(finder);
		this.context = Preconditions.checkNotNull(context);
	}

	/**
	 * Pushes before comparing, and each visit method pairs this with one pop in postVisit. The
	 * check uses identity, not equals: if the top is this very object, an outer overload has
	 * already entered it and called finder.preVisit, so true is returned without asking the finder
	 * again. Example: visitArgumentlistExpression(a) finds the parent on top, pushes a and calls
	 * finder.preVisit; if super then calls visitTupleExpression(a), that call sees a on top and
	 * returns true directly.
	 */
	private boolean preVisit(final ASTNode node, final FinderContext context) {
		final ASTNode previous = this.stack.peek();
		this.stack.push(node);
		if (previous == node) {
			return true;
		} else {
			return this.finder.preVisit(PlainGroovyNode.of(node), context);
		}
	}

	/**
	 * Pops first, then looks at what is now on top. If it is the same object, an outer overload is
	 * still handling this node and will call finder.postVisit itself, so this inner call stays
	 * silent. Continuing the example, the inner pop leaves a on top and is skipped; the outer pop
	 * exposes the parent, so finder.postVisit fires exactly once for a.
	 */
	private void postVisit(final ASTNode node, final FinderContext context) {
		this.stack.pop();
		final ASTNode previous = this.stack.peek();
		if (previous == node) {
			return;
		} else {
			this.finder.postVisit(PlainGroovyNode.of(node), context);
		}
	}

	@Override
	public void visitBlockStatement(final BlockStatement statement) {
		// This is the pattern for every override below. preVisit and finder.visit are both gates,
		// and super walks the children only when both return true. If preVisit returns false,
		// finder.visit is not called for this node at all.
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitBlockStatement(statement);
			}
		}
		// Sits outside both ifs, so a finder gets endVisit even for a node whose visit it declined
		// or never received. It runs before postVisit, while this node is still on the stack.
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitForLoop(final ForStatement forLoop) {
		// A false result from finder.visit prunes the whole subtree that super would walk beneath
		// the loop, so nothing inside its body reaches the finder through this visitor.
		if (preVisit(forLoop, this.context)) {
			if (this.finder.visit(forLoop, this.context)) {
				super.visitForLoop(forLoop);
			}
		}
		this.finder.endVisit(forLoop, this.context);
		postVisit(forLoop, this.context);
	}

	@Override
	public void visitWhileLoop(final WhileStatement loop) {
		if (preVisit(loop, this.context)) {
			if (this.finder.visit(loop, this.context)) {
				super.visitWhileLoop(loop);
			}
		}
		this.finder.endVisit(loop, this.context);
		postVisit(loop, this.context);
	}

	@Override
	public void visitDoWhileLoop(final DoWhileStatement loop) {
		if (preVisit(loop, this.context)) {
			if (this.finder.visit(loop, this.context)) {
				super.visitDoWhileLoop(loop);
			}
		}
		this.finder.endVisit(loop, this.context);
		postVisit(loop, this.context);
	}

	@Override
	public void visitIfElse(final IfStatement ifElse) {
		// The condition and both branches are reached only through super. Nodes inside them are
		// pushed above this if and popped again before its endVisit runs.
		if (preVisit(ifElse, this.context)) {
			if (this.finder.visit(ifElse, this.context)) {
				super.visitIfElse(ifElse);
			}
		}
		this.finder.endVisit(ifElse, this.context);
		postVisit(ifElse, this.context);
	}

	@Override
	public void visitExpressionStatement(final ExpressionStatement statement) {
		// Super sends the wrapped expression to the matching expression overload below. The
		// statement and its expression therefore each get their own pre and post pair, and the
		// statement's postVisit comes last.
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitExpressionStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitReturnStatement(final ReturnStatement statement) {
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitReturnStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitAssertStatement(final AssertStatement statement) {
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitAssertStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitTryCatchFinally(final TryCatchStatement statement) {
		// Catch clauses reached from super go through visitCatchStatement and nest above this try
		// on the stack. Pruning here skips everything super would walk beneath it, catch clauses
		// included.
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitTryCatchFinally(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitSwitch(final SwitchStatement statement) {
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitSwitch(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitCaseStatement(final CaseStatement statement) {
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitCaseStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitBreakStatement(final BreakStatement statement) {
		// Break and continue follow the full protocol too: the finder gets preVisit, visit,
		// endVisit and postVisit for them even when super finds nothing beneath them to walk.
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitBreakStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitContinueStatement(final ContinueStatement statement) {
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitContinueStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitThrowStatement(final ThrowStatement statement) {
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitThrowStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitSynchronizedStatement(
			final SynchronizedStatement statement) {
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitSynchronizedStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitCatchStatement(final CatchStatement statement) {
		if (preVisit(statement, this.context)) {
			if (this.finder.visit(statement, this.context)) {
				super.visitCatchStatement(statement);
			}
		}
		this.finder.endVisit(statement, this.context);
		postVisit(statement, this.context);
	}

	@Override
	public void visitMethodCallExpression(final MethodCallExpression call) {
		// A finder that handles the call itself and returns false from visit also stops the
		// receiver, arguments and any closures passed to the call from being visited.
		if (preVisit(call, this.context)) {
			if (this.finder.visit(call, this.context)) {
				super.visitMethodCallExpression(call);
			}
		}
		this.finder.endVisit(call, this.context);
		postVisit(call, this.context);
	}

	@Override
	public void visitStaticMethodCallExpression(
			final StaticMethodCallExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitStaticMethodCallExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitConstructorCallExpression(
			final ConstructorCallExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitConstructorCallExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitTernaryExpression(final TernaryExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitTernaryExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitShortTernaryExpression(
			final ElvisOperatorExpression expression) {
		// If super passes this same node on to visitTernaryExpression, the inner call is silenced
		// by the stack check for preVisit and postVisit. It still calls finder.visit and endVisit
		// with the TernaryExpression overload, so the finder sees both typed views of one node.
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitShortTernaryExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitBinaryExpression(final BinaryExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitBinaryExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitPrefixExpression(final PrefixExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitPrefixExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitPostfixExpression(final PostfixExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitPostfixExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitBooleanExpression(final BooleanExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitBooleanExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitClosureExpression(final ClosureExpression expression) {
		// The closure's code is reached only through super. A finder can skip a closure's contents
		// by returning false from visit and still receive endVisit for it.
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitClosureExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitTupleExpression(final TupleExpression expression) {
		if (preVisit(expression, this.context)) {
			// This method can be entered for an object that is already on top of the stack, when
			// an argument list or another subtype is re-dispatched here. In that case only the
			// outer entry triggers finder.preVisit and finder.postVisit.
			if (this.finder.visit(expression, this.context)) {
				super.visitTupleExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitMapExpression(final MapExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitMapExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitMapEntryExpression(final MapEntryExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitMapEntryExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitListExpression(final ListExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitListExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitRangeExpression(final RangeExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitRangeExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitPropertyExpression(final PropertyExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitPropertyExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitAttributeExpression(
			final AttributeExpression attributeExpression) {
		// If super forwards this node to visitPropertyExpression, the same single preVisit and
		// postVisit pair with two typed visits applies as for the Elvis case.
		if (preVisit(attributeExpression, this.context)) {
			if (this.finder.visit(attributeExpression, this.context)) {
				super.visitAttributeExpression(attributeExpression);
			}
		}
		this.finder.endVisit(attributeExpression, this.context);
		postVisit(attributeExpression, this.context);
	}

	@Override
	public void visitFieldExpression(final FieldExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitFieldExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitMethodPointerExpression(
			final MethodPointerExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitMethodPointerExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitConstantExpression(final ConstantExpression expression) {
		// For constants, and for the class and variable expressions below, the result of
		// finder.visit matters only if super walks something beneath them; the four finder
		// callbacks fire either way.
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitConstantExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitClassExpression(final ClassExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitClassExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitVariableExpression(final VariableExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitVariableExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitDeclarationExpression(
			final DeclarationExpression expression) {
		// A DeclarationExpression is a BinaryExpression. If super hands it on to
		// visitBinaryExpression, the finder gets both typed visits but only one preVisit and
		// postVisit pair.
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitDeclarationExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitGStringExpression(final GStringExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitGStringExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitArrayExpression(final ArrayExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitArrayExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitSpreadExpression(final SpreadExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitSpreadExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitSpreadMapExpression(
			final SpreadMapExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitSpreadMapExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitNotExpression(final NotExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitNotExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitUnaryMinusExpression(
			final UnaryMinusExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitUnaryMinusExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitUnaryPlusExpression(final UnaryPlusExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitUnaryPlusExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitBitwiseNegationExpression(
			final BitwiseNegationExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitBitwiseNegationExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitCastExpression(final CastExpression expression) {
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitCastExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitArgumentlistExpression(
			final ArgumentListExpression expression) {
		// This is the case traced in preVisit and postVisit: if super continues into
		// visitTupleExpression with this same object, the stack check keeps the generic hooks from
		// firing twice.
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitArgumentlistExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}

	@Override
	public void visitClosureListExpression(
			final ClosureListExpression closureListExpression) {
		// Each expression that super walks inside the list pushes above it on the stack. Pruning
		// here hides all of them from the finder.
		if (preVisit(closureListExpression, this.context)) {
			if (this.finder.visit(closureListExpression, this.context)) {
				super.visitClosureListExpression(closureListExpression);
			}
		}
		this.finder.endVisit(closureListExpression, this.context);
		postVisit(closureListExpression, this.context);
	}

	@Override
	public void visitBytecodeExpression(final BytecodeExpression expression) {
		// This is the last override. For any visit method that CodeVisitorSupport offers but this
		// class does not override, no finder hook is called for that node, though its children can
		// still reach the overrides here.
		if (preVisit(expression, this.context)) {
			if (this.finder.visit(expression, this.context)) {
				super.visitBytecodeExpression(expression);
			}
		}
		this.finder.endVisit(expression, this.context);
		postVisit(expression, this.context);
	}
}
