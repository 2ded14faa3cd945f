/*
 * Serializes a Groovy AST back to script text, while letting subclasses change the output one node
 * at a time. Each statement and expression visit override first runs the node through
 * interceptVisit. That method asks replaceAST for a different node to visit in its place, and
 * otherwise asks serializeAST for ready-made text to write. Only when both hooks decline does the
 * inherited default visit run. handleReplacedAST is told about every node whose output a hook took
 * over, just before that output is produced.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.ASTNode;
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
 * Subclasses override only the three protected hooks; the visit overrides are fixed plumbing that
 * route each node type through the same interception.
 */
abstract class AbstractScriptSerializerVisitor extends ASTNodeToScriptVisitor {
    /**
     * The same writer is handed to the superclass constructor, so text written here for custom
     * serializations goes to the writer the superclass was given.
     */
    private final Writer writer;

    protected AbstractScriptSerializerVisitor(Writer writer) {
        super(writer);
        // A null writer fails here with a NullPointerException, after super has already received
        // it.
        this.writer = Preconditions.checkNotNull(writer);
    }

    /**
     * A block is intercepted as a whole, so replacing or serializing a block also stands in for
     * the default output of all its statements.
     */
    @Override
    public void visitBlockStatement(BlockStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitBlockStatement(statement);
        }
    }

    @Override
    public void visitForLoop(ForStatement forLoop) {
        if (!interceptVisit(forLoop)) {
            super.visitForLoop(forLoop);
        }
    }

    @Override
    public void visitWhileLoop(WhileStatement loop) {
        if (!interceptVisit(loop)) {
            super.visitWhileLoop(loop);
        }
    }

    @Override
    public void visitDoWhileLoop(DoWhileStatement loop) {
        if (!interceptVisit(loop)) {
            super.visitDoWhileLoop(loop);
        }
    }

    @Override
    public void visitIfElse(IfStatement ifElse) {
        if (!interceptVisit(ifElse)) {
            super.visitIfElse(ifElse);
        }
    }

    /**
     * Every override in this class follows this pattern: the default visit runs only when
     * interceptVisit returns false.
     */
    @Override
    public void visitExpressionStatement(ExpressionStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitExpressionStatement(statement);
        }
    }

    @Override
    public void visitReturnStatement(ReturnStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitReturnStatement(statement);
        }
    }

    @Override
    public void visitAssertStatement(AssertStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitAssertStatement(statement);
        }
    }

    @Override
    public void visitTryCatchFinally(TryCatchStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitTryCatchFinally(statement);
        }
    }

    @Override
    public void visitSwitch(SwitchStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitSwitch(statement);
        }
    }

    @Override
    public void visitCaseStatement(CaseStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitCaseStatement(statement);
        }
    }

    @Override
    public void visitBreakStatement(BreakStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitBreakStatement(statement);
        }
    }

    @Override
    public void visitContinueStatement(ContinueStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitContinueStatement(statement);
        }
    }

    @Override
    public void visitThrowStatement(ThrowStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitThrowStatement(statement);
        }
    }

    @Override
    public void visitSynchronizedStatement(SynchronizedStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitSynchronizedStatement(statement);
        }
    }

    @Override
    public void visitCatchStatement(CatchStatement statement) {
        if (!interceptVisit(statement)) {
            super.visitCatchStatement(statement);
        }
    }

    /**
     * Method calls are among the nodes where a subclass can substitute a different call node or
     * emit its own text for the whole call.
     */
    @Override
    public void visitMethodCallExpression(MethodCallExpression call) {
        if (!interceptVisit(call)) {
            super.visitMethodCallExpression(call);
        }
    }

    /**
     * Static method calls have their own node type and reach this override, not
     * visitMethodCallExpression, so a hook must test for both if it handles both.
     */
    @Override
    public void visitStaticMethodCallExpression(
            StaticMethodCallExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitStaticMethodCallExpression(expression);
        }
    }

    @Override
    public void visitConstructorCallExpression(
            ConstructorCallExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitConstructorCallExpression(expression);
        }
    }

    @Override
    public void visitTernaryExpression(TernaryExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitTernaryExpression(expression);
        }
    }

    /**
     * Groovy dispatches ElvisOperatorExpression (a ?: b) here, not to visitTernaryExpression, even
     * though it is a subtype of TernaryExpression.
     */
    @Override
    public void visitShortTernaryExpression(ElvisOperatorExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitShortTernaryExpression(expression);
        }
    }

    @Override
    public void visitBinaryExpression(BinaryExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitBinaryExpression(expression);
        }
    }

    @Override
    public void visitPrefixExpression(PrefixExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitPrefixExpression(expression);
        }
    }

    @Override
    public void visitPostfixExpression(PostfixExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitPostfixExpression(expression);
        }
    }

    @Override
    public void visitBooleanExpression(BooleanExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitBooleanExpression(expression);
        }
    }

    @Override
    public void visitClosureExpression(ClosureExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitClosureExpression(expression);
        }
    }

    /**
     * ArgumentListExpression is a TupleExpression subtype but is dispatched to
     * visitArgumentlistExpression, so argument lists do not arrive here.
     */
    @Override
    public void visitTupleExpression(TupleExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitTupleExpression(expression);
        }
    }

    @Override
    public void visitMapExpression(MapExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitMapExpression(expression);
        }
    }

    @Override
    public void visitMapEntryExpression(MapEntryExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitMapEntryExpression(expression);
        }
    }

    @Override
    public void visitListExpression(ListExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitListExpression(expression);
        }
    }

    @Override
    public void visitRangeExpression(RangeExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitRangeExpression(expression);
        }
    }

    @Override
    public void visitPropertyExpression(PropertyExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitPropertyExpression(expression);
        }
    }

    /**
     * AttributeExpression (obj.@field) extends PropertyExpression but has its own dispatch target,
     * so it is intercepted here rather than in visitPropertyExpression.
     */
    @Override
    public void visitAttributeExpression(AttributeExpression attributeExpression) {
        if (!interceptVisit(attributeExpression)) {
            super.visitAttributeExpression(attributeExpression);
        }
    }

    @Override
    public void visitFieldExpression(FieldExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitFieldExpression(expression);
        }
    }

    @Override
    public void visitMethodPointerExpression(MethodPointerExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitMethodPointerExpression(expression);
        }
    }

    @Override
    public void visitConstantExpression(ConstantExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitConstantExpression(expression);
        }
    }

    @Override
    public void visitClassExpression(ClassExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitClassExpression(expression);
        }
    }

    @Override
    public void visitVariableExpression(VariableExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitVariableExpression(expression);
        }
    }

    /**
     * DeclarationExpression is a BinaryExpression subtype with its own dispatch, so declarations
     * such as def x = 1 are intercepted here and not in visitBinaryExpression.
     */
    @Override
    public void visitDeclarationExpression(DeclarationExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitDeclarationExpression(expression);
        }
    }

    @Override
    public void visitGStringExpression(GStringExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitGStringExpression(expression);
        }
    }

    @Override
    public void visitArrayExpression(ArrayExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitArrayExpression(expression);
        }
    }

    @Override
    public void visitSpreadExpression(SpreadExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitSpreadExpression(expression);
        }
    }

    @Override
    public void visitSpreadMapExpression(SpreadMapExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitSpreadMapExpression(expression);
        }
    }

    @Override
    public void visitNotExpression(NotExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitNotExpression(expression);
        }
    }

    @Override
    public void visitUnaryMinusExpression(UnaryMinusExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitUnaryMinusExpression(expression);
        }
    }

    @Override
    public void visitUnaryPlusExpression(UnaryPlusExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitUnaryPlusExpression(expression);
        }
    }

    @Override
    public void visitBitwiseNegationExpression(
            BitwiseNegationExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitBitwiseNegationExpression(expression);
        }
    }

    @Override
    public void visitCastExpression(CastExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitCastExpression(expression);
        }
    }

    /**
     * The lower-case l matches the method name in Groovy's visitor interface; a name spelled
     * differently would not override it and would never be called.
     */
    @Override
    public void visitArgumentlistExpression(ArgumentListExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitArgumentlistExpression(expression);
        }
    }

    @Override
    public void visitClosureListExpression(
            ClosureListExpression closureListExpression) {
        if (!interceptVisit(closureListExpression)) {
            super.visitClosureListExpression(closureListExpression);
        }
    }

    /**
     * Bytecode expressions usually carry no source text of their own, so serializeAST is the only
     * way to give them script output unless the superclass prints them.
     */
    @Override
    public void visitBytecodeExpression(BytecodeExpression expression) {
        if (!interceptVisit(expression)) {
            super.visitBytecodeExpression(expression);
        }
    }

    /*
     * Visits a replacement node or writes a custom serialization instead of the
     * given node; returns false if neither applies and the default visit must run.
     */
    private boolean interceptVisit(ASTNode ast) {
        // With the default replaceAST this is the node itself, so the replacement branch below is
        // skipped.
        ASTNode replaced = replaceAST(ast);
        // A null result and the same instance both mean no replacement; only a different node
        // counts.
        if (replaced != null && replaced != ast) {
            // The hook runs before the replacement is visited, so a subclass can update its own
            // bookkeeping before any text for the node is written.
            handleReplacedAST(ast);
            // The replacement dispatches back into this visitor and is intercepted again, so
            // replaceAST must return the replacement itself (or null) for it, or the replacement
            // chain continues.
            replaced.visit(this);
        } else {
            // Text is asked for only when no replacement was given, so a replacement always wins
            // over a serialization of the same node.
            String serialized = serializeAST(ast);
            if (serialized != null) {
                try {
                    // handleReplacedAST is called for both replaced and custom-serialized nodes,
                    // but never when the default visit runs.
                    handleReplacedAST(ast);
                    // The string is written as is, with no separator or indentation added around
                    // it.
                    writer.write(serialized);
                } catch (IOException e) {
                    // The visit methods declare no checked exceptions, so the IOException is
                    // rethrown unchecked and aborts the whole traversal.
                    throw Throwables.propagate(e);
                }
            } else {
                // False tells the calling override to fall back to the superclass visit.
                return false;
            }
        }
        return true;
    }

    /**
     * The default returns the node unchanged, which interceptVisit treats as no replacement.
     */
    protected @Nullable ASTNode replaceAST(ASTNode ast) {
        return ast;
    }

    /**
     * The default null means no custom text, so the node falls through to the default visit.
     */
    protected @Nullable String serializeAST(ASTNode ast) {
        return null;
    }

    /**
     * No-op by default; it receives the original node, not its replacement, once per intercepted
     * visit.
     */
    protected void handleReplacedAST(ASTNode ast) {
    }
}
