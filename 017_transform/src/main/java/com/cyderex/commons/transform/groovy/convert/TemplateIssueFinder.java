/*
 * Extends GroovyIssueFinder with a visit and an endVisit callback for each node type of the
 * template tree: directives, tags, tag attributes, expression output and text output.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;
import com.cyderex.commons.transform.groovy.convert.tree.ExpressionOutput;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;
import com.cyderex.commons.transform.groovy.convert.tree.TextOutput;

/**
 * An issue finder to be used on Groovy templates.
 */
public interface TemplateIssueFinder extends GroovyIssueFinder {
    /**
     * Each visit returns a boolean while its endVisit counterpart returns nothing.
     * TemplateIssueFinderAdapter answers true for each visit.
     */
    boolean visit(Directive dir, FinderContext context);
    boolean visit(Tag tag, FinderContext context);
    boolean visit(TagAttribute attr, FinderContext context);
    boolean visit(ExpressionOutput expr, FinderContext context);
    boolean visit(TextOutput text, FinderContext context);

    void endVisit(Directive dir, FinderContext context);
    void endVisit(Tag tag, FinderContext context);
    void endVisit(TagAttribute attr, FinderContext context);
    void endVisit(ExpressionOutput expr, FinderContext context);
    void endVisit(TextOutput text, FinderContext context);
}
