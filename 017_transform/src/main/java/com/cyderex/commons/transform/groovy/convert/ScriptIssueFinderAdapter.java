/*
 * Lets a plain GroovyIssueFinder act as a ScriptIssueFinder by always entering directives and
 * doing nothing at their end.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;

final class ScriptIssueFinderAdapter extends AbstractDelegatingGroovyIssueFinder implements ScriptIssueFinder {

    ScriptIssueFinderAdapter(GroovyIssueFinder delegate) {
        super(delegate);
    }

    @Override
    public boolean visit(Directive directive, FinderContext finderContext) {
        // Always true, so the bodies of directives are still visited.
        return true;
    }

    @Override
    public void endVisit(Directive directive, FinderContext finderContext) {
    }

}
