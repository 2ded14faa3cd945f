/*
 * Composite that forwards directive callbacks to each script issue finder it holds, combining
 * their results through the pre-visit and post-visit helpers of
 * AbstractCompositeGroovyIssueFinder.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;

import java.util.ListIterator;

class CompositeScriptIssueFinder extends
        AbstractCompositeGroovyIssueFinder<ScriptIssueFinder> implements
        ScriptIssueFinder {
    CompositeScriptIssueFinder(Iterable<? extends ScriptIssueFinder> finders) {
        super(finders);
    }

    @Override
    public boolean visit(Directive directive, FinderContext context) {
        // Each loop must run between its begin and end calls, since the iterator comes from
        // beginPreVisit and endPreVisit gives the combined answer.
        ListIterator<ScriptIssueFinder> iter = beginPreVisit();
        while (iter.hasNext()) {
            // Each finder's result is handed, together with the iterator positioned after that
            // finder, to processPreVisit.
            processPreVisit(iter, iter.next().visit(directive, context));
        }
        return endPreVisit();
    }

    @Override
    public void endVisit(Directive directive, FinderContext context) {
        // endVisit walks the iterator from beginPostVisit rather than the full finder list, and
        // endPostVisit closes the pass after the last finder.
        ListIterator<ScriptIssueFinder> iter = beginPostVisit();
        while (iter.hasNext()) {
            iter.next().endVisit(directive, context);
        }
        endPostVisit();
    }
}
