/*
 * Forwards every Groovy issue-finder callback to one inner finder chosen at construction. The node
 * and context pass through unchanged, and each visit returns the inner finder's answer as its own.
 * The class is abstract and keeps nothing beyond that one reference, so it serves as a base: a
 * subclass overrides only the callbacks it wants to change and inherits plain forwarding for the
 * rest. An override that still wants the inner finder's work must call the superclass method
 * itself, since nothing here does so on its behalf. The context reference is handed on as is, so
 * wrapper and inner finder work on the same context object.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;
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
 * An issue detector for Groovy scripts and templates that forwards detection to an inner issue
 * detector.
 *
 */
public abstract class AbstractDelegatingGroovyIssueFinder
    implements GroovyIssueFinder
{

    /**
     * The single inner finder that receives every forwarded call. It is final and checked for null
     * in the constructor, so the forwarding methods below use it without any guard of their own.
     */
    private final GroovyIssueFinder delegate;

    /**
     * Creates an issue detector that delegates the detection to an inner detector.
     * 
     * @param issueFinder The inner detector.
     */
    protected AbstractDelegatingGroovyIssueFinder( GroovyIssueFinder issueFinder )
    {
        // Guava's checkNotNull throws NullPointerException for a null argument and otherwise
        // returns it. A missing inner finder therefore fails here, at construction, instead of at
        // the first forwarded callback somewhere inside a tree walk.
        this.delegate = Preconditions.checkNotNull( issueFinder );
    }

    /**
     * Returns the inner finder's decision unchanged, since this class adds no vote of its own. A
     * subclass that overrides preVisit replaces that decision entirely, unless it calls this
     * method and combines its own check with the result.
     */
    @Override
    public boolean preVisit( GroovyNode node, FinderContext cx )
    {
        return delegate.preVisit( node, cx );
    }

    /**
     * Forwarded with the same node and context. No pairing with preVisit is tracked here, so
     * matching pre and post calls is left to whatever drives the walk.
     */
    @Override
    public void postVisit( GroovyNode node, FinderContext cx )
    {
        delegate.postVisit( node, cx );
    }

    /**
     * Each visit overload passes its argument on with the same static type, so Java binds the call
     * to the inner finder's overload for exactly that node kind rather than to a broader one. The
     * boolean comes straight back from the inner finder; this class neither alters nor records it.
     */
    @Override
    public boolean visit( BlockStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( ForStatement forLoop, FinderContext cx )
    {
        return delegate.visit( forLoop, cx );
    }

    /**
     * While and do-while loops have separate overloads, so overriding one of them leaves the other
     * forwarding as before.
     */
    @Override
    public boolean visit( WhileStatement loop, FinderContext cx )
    {
        return delegate.visit( loop, cx );
    }

    @Override
    public boolean visit( DoWhileStatement loop, FinderContext cx )
    {
        return delegate.visit( loop, cx );
    }

    @Override
    public boolean visit( IfStatement ifElse, FinderContext cx )
    {
        return delegate.visit( ifElse, cx );
    }

    @Override
    public boolean visit( ExpressionStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( ReturnStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( AssertStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    /**
     * A catch clause has its own CatchStatement overload, separate from the enclosing try
     * statement, so a subclass reacting to exception handling may need to override both.
     */
    @Override
    public boolean visit( TryCatchStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    /**
     * Switch and case statements are likewise separate overloads; overriding the switch callback
     * does not intercept the individual case nodes.
     */
    @Override
    public boolean visit( SwitchStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( CaseStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( BreakStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( ContinueStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( ThrowStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( SynchronizedStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    @Override
    public boolean visit( CatchStatement statement, FinderContext cx )
    {
        return delegate.visit( statement, cx );
    }

    /**
     * In Groovy's AST, MethodCallExpression and StaticMethodCallExpression are unrelated types, so
     * a subclass that wants to see every kind of call has to override both overloads.
     */
    @Override
    public boolean visit( MethodCallExpression call, FinderContext cx )
    {
        return delegate.visit( call, cx );
    }

    @Override
    public boolean visit( StaticMethodCallExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( ConstructorCallExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( TernaryExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    /**
     * ElvisOperatorExpression is a subclass of TernaryExpression in Groovy's AST. Because this
     * overload takes the subclass type, an Elvis node passed with that static type binds here and
     * reaches the inner finder's Elvis overload. An override of only the ternary overload
     * therefore does not see it.
     */
    @Override
    public boolean visit( ElvisOperatorExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( BinaryExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( PrefixExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( PostfixExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    /**
     * NotExpression extends BooleanExpression in Groovy's AST, but it has its own overload below,
     * so a negation passed with its own type does not come through this method.
     */
    @Override
    public boolean visit( BooleanExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( ClosureExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( TupleExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( MapExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( MapEntryExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( ListExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( RangeExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( PropertyExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    /**
     * AttributeExpression extends PropertyExpression, so this overload is the more specific one.
     * An attribute node passed with its own static type binds here, not to the property overload
     * above.
     */
    @Override
    public boolean visit( AttributeExpression attributeExpression, FinderContext cx )
    {
        return delegate.visit( attributeExpression, cx );
    }

    @Override
    public boolean visit( FieldExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( MethodPointerExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( ConstantExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( ClassExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( VariableExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    /**
     * DeclarationExpression extends BinaryExpression, so a declaration passed with its own type
     * binds here. An override of the binary overload alone misses declarations.
     */
    @Override
    public boolean visit( DeclarationExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( GStringExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( ArrayExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( SpreadExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( SpreadMapExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    /**
     * This overload is the more specific match for negations, which are also BooleanExpressions in
     * Groovy's AST.
     */
    @Override
    public boolean visit( NotExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( UnaryMinusExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( UnaryPlusExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( BitwiseNegationExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    @Override
    public boolean visit( CastExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    /**
     * ArgumentListExpression extends TupleExpression, so an argument list passed with its own type
     * is forwarded through this overload, not the tuple one.
     */
    @Override
    public boolean visit( ArgumentListExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    /**
     * ClosureListExpression extends ListExpression, so it is forwarded through this more specific
     * overload when passed with its own type.
     */
    @Override
    public boolean visit( ClosureListExpression closureListExpression, FinderContext cx )
    {
        return delegate.visit( closureListExpression, cx );
    }

    /**
     * BytecodeExpression comes from Groovy's class-generation package rather than the AST
     * expression package, but it is forwarded in the same way as the AST nodes.
     */
    @Override
    public boolean visit( BytecodeExpression expression, FinderContext cx )
    {
        return delegate.visit( expression, cx );
    }

    /**
     * The endVisit overloads return nothing, so forwarding is only the call. No earlier visit
     * result is kept here, so whether endVisit follows a visit that returned false is decided by
     * the caller, not by this class.
     */
    @Override
    public void endVisit( BlockStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( ForStatement forLoop, FinderContext cx )
    {
        delegate.endVisit( forLoop, cx );
    }

    @Override
    public void endVisit( WhileStatement loop, FinderContext cx )
    {
        delegate.endVisit( loop, cx );
    }

    @Override
    public void endVisit( DoWhileStatement loop, FinderContext cx )
    {
        delegate.endVisit( loop, cx );
    }

    @Override
    public void endVisit( IfStatement ifElse, FinderContext cx )
    {
        delegate.endVisit( ifElse, cx );
    }

    @Override
    public void endVisit( ExpressionStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( ReturnStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( AssertStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( TryCatchStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( SwitchStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( CaseStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( BreakStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( ContinueStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( ThrowStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( SynchronizedStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    @Override
    public void endVisit( CatchStatement statement, FinderContext cx )
    {
        delegate.endVisit( statement, cx );
    }

    /**
     * Counterpart of the method-call visit; as there, static method calls go through their own
     * separate endVisit overload.
     */
    @Override
    public void endVisit( MethodCallExpression call, FinderContext cx )
    {
        delegate.endVisit( call, cx );
    }

    @Override
    public void endVisit( StaticMethodCallExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ConstructorCallExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( TernaryExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ElvisOperatorExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( BinaryExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( PrefixExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( PostfixExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( BooleanExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ClosureExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( TupleExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( MapExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( MapEntryExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ListExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( RangeExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( PropertyExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    /**
     * As with visit, overriding the PropertyExpression endVisit does not cover attribute nodes
     * passed with their own type, because those bind to this overload.
     */
    @Override
    public void endVisit( AttributeExpression attributeExpression, FinderContext cx )
    {
        delegate.endVisit( attributeExpression, cx );
    }

    @Override
    public void endVisit( FieldExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( MethodPointerExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ConstantExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ClassExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( VariableExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    /**
     * Declarations end through this overload rather than the BinaryExpression one when passed with
     * their own type.
     */
    @Override
    public void endVisit( DeclarationExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( GStringExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ArrayExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( SpreadExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( SpreadMapExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( NotExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( UnaryMinusExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( UnaryPlusExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( BitwiseNegationExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( CastExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ArgumentListExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    @Override
    public void endVisit( ClosureListExpression closureListExpression, FinderContext cx )
    {
        delegate.endVisit( closureListExpression, cx );
    }

    /**
     * The last forwarding callback; like the rest, it passes the node and context straight to the
     * inner finder.
     */
    @Override
    public void endVisit( BytecodeExpression expression, FinderContext cx )
    {
        delegate.endVisit( expression, cx );
    }

    /**
     * Returns the inner finder's text, so a wrapper prints exactly like the finder it wraps. Log
     * output cannot tell them apart unless a subclass overrides this method.
     */
    @Override
    public String toString()
    {
        return delegate.toString();
    }

}
