package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;

/**
 * An issue detector for scripts that forwards detection to a decorated issue
 * detector.
 */
public abstract class AbstractDelegatingScriptIssueFinder
    extends AbstractDelegatingGroovyIssueFinder
    implements ScriptIssueFinder
{

    /**
     * The same object as the superclass delegate, kept here with its narrower type. The superclass
     * field is private and typed only as GroovyIssueFinder, which has no Directive overloads.
     */
    private final ScriptIssueFinder delegate;

    /**
     * Creates an issue detector that delegates the detection to an inner
     * detector.
     * @param issueFinder The inner detector.
     */
    protected AbstractDelegatingScriptIssueFinder( ScriptIssueFinder issueFinder )
    {
        // Runs the superclass null check before the assignment below, so a null finder throws
        // here.
        super( issueFinder );
        this.delegate = issueFinder;
    }

    @Override
    public boolean visit( Directive directive, FinderContext cx )
    {
        return delegate.visit( directive, cx );
    }

    @Override
    public void endVisit( Directive directive, FinderContext cx )
    {
        delegate.endVisit( directive, cx );
    }

}
