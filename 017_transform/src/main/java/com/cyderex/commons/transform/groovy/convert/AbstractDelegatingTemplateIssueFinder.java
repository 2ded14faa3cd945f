/*
 * Template counterpart of the Groovy forwarding base. The Groovy statement and expression
 * callbacks are inherited, and the five template node kinds (directive, tag, tag attribute,
 * expression output, text output) are forwarded here to the same inner finder, with each visit
 * returning its answer unchanged.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;
import com.cyderex.commons.transform.groovy.convert.tree.ExpressionOutput;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;
import com.cyderex.commons.transform.groovy.convert.tree.TextOutput;

/**
 * An issue detector for template that forwards detection to a decorated issue
 * detector.
 */
public abstract class AbstractDelegatingTemplateIssueFinder
    extends AbstractDelegatingGroovyIssueFinder
    implements TemplateIssueFinder
{

    /**
     * The same reference that was passed to the superclass, kept with the template type so the
     * template overloads can be called without a cast. The superclass copy is private and typed
     * only as a Groovy finder.
     */
    private final TemplateIssueFinder delegate;

    /**
     * Creates an issue detector that delegates the detection to an inner
     * detector.
     * @param issueFinder The inner detector.
     */
    protected AbstractDelegatingTemplateIssueFinder( TemplateIssueFinder issueFinder )
    {
        // The superclass constructor's null check runs first, so a null argument throws before
        // this field is set, and the field is never null.
        super( issueFinder );
        this.delegate = issueFinder;
    }

    @Override
    public boolean visit( Directive directive, FinderContext cx )
    {
        return delegate.visit( directive, cx );
    }

    @Override
    public boolean visit( Tag tag, FinderContext cx )
    {
        return delegate.visit( tag, cx );
    }

    @Override
    public boolean visit( TagAttribute attr, FinderContext cx )
    {
        return delegate.visit( attr, cx );
    }

    @Override
    public boolean visit( ExpressionOutput expr, FinderContext cx )
    {
        return delegate.visit( expr, cx );
    }

    @Override
    public boolean visit( TextOutput text, FinderContext cx )
    {
        return delegate.visit( text, cx );
    }

    @Override
    public void endVisit( Directive directive, FinderContext cx )
    {
        delegate.endVisit( directive, cx );
    }

    @Override
    public void endVisit( Tag tag, FinderContext cx )
    {
        delegate.endVisit( tag, cx );
    }

    @Override
    public void endVisit( TagAttribute attr, FinderContext cx )
    {
        delegate.endVisit( attr, cx );
    }

    @Override
    public void endVisit( ExpressionOutput expr, FinderContext cx )
    {
        delegate.endVisit( expr, cx );
    }

    @Override
    public void endVisit( TextOutput text, FinderContext cx )
    {
        delegate.endVisit( text, cx );
    }

}
