/*
 * Do-nothing base for template issue finders: every visit returns true and every endVisit is empty
 * for directives, tags, tag attributes, expression outputs and text outputs. A subclass overrides
 * only the node kinds it inspects, and the Groovy-level callbacks come from
 * AbstractGroovyIssueFinder.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;
import com.cyderex.commons.transform.groovy.convert.tree.ExpressionOutput;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;
import com.cyderex.commons.transform.groovy.convert.tree.TextOutput;

public abstract class AbstractTemplateIssueFinder extends
        AbstractGroovyIssueFinder implements TemplateIssueFinder {
    protected AbstractTemplateIssueFinder() {
    }

    @Override
    public boolean visit(Directive directive, FinderContext context) {
        // True is returned whatever the node or context, so a subclass that overrides none of
        // these methods never changes the visit results.
        return true;
    }

    @Override
    public void endVisit(Directive directive, FinderContext context) {
    }

    @Override
    public boolean visit(Tag tag, FinderContext context) {
        return true;
    }

    @Override
    public void endVisit(Tag tag, FinderContext context) {
    }

    @Override
    public boolean visit(TagAttribute attr, FinderContext context) {
        return true;
    }

    @Override
    public void endVisit(TagAttribute attr, FinderContext context) {
    }

    @Override
    public boolean visit(ExpressionOutput expr, FinderContext context) {
        return true;
    }

    @Override
    public void endVisit(ExpressionOutput expr, FinderContext context) {
    }

    @Override
    public boolean visit(TextOutput text, FinderContext context) {
        return true;
    }

    @Override
    public void endVisit(TextOutput text, FinderContext context) {
    }
}
