/*
 * Composite that fans every template node callback out to the template issue finders it holds.
 * Each visit obtains an iterator from beginPreVisit, calls the same visit on each finder it
 * yields, passes each result to processPreVisit and returns what endPreVisit reports. Each
 * endVisit walks the iterator from beginPostVisit, calls endVisit on each finder, then calls
 * endPostVisit. Which finders the iterators yield, and how results are combined, is decided by
 * those inherited helpers, so the ten methods here differ only in node type.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;
import com.cyderex.commons.transform.groovy.convert.tree.ExpressionOutput;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;
import com.cyderex.commons.transform.groovy.convert.tree.TextOutput;

import java.util.ListIterator;

class CompositeTemplateIssueFinder extends
        AbstractCompositeGroovyIssueFinder<TemplateIssueFinder> implements
        TemplateIssueFinder {
    CompositeTemplateIssueFinder(Iterable<? extends TemplateIssueFinder> finders) {
        super(finders);
    }

    /**
     * Directives are handled the same way as in the script composite, so a finder that implements
     * both interfaces sees identical forwarding.
     */
    @Override
    public boolean visit(Directive directive, FinderContext context) {
        ListIterator<TemplateIssueFinder> iter = beginPreVisit();
        while (iter.hasNext()) {
            // The iterator passed along sits just past the finder whose result is being processed,
            // so processPreVisit can act on that finder's position.
            processPreVisit(iter, iter.next().visit(directive, context));
        }
        // The combined boolean comes only from endPreVisit; the loop itself neither stores nor
        // checks any finder's result.
        return endPreVisit();
    }

    @Override
    public boolean visit(Tag tag, FinderContext context) {
        // A tag is forwarded exactly like a directive, with its own begin and end calls for this
        // single node.
        ListIterator<TemplateIssueFinder> iter = beginPreVisit();
        while (iter.hasNext()) {
            processPreVisit(iter, iter.next().visit(tag, context));
        }
        return endPreVisit();
    }

    @Override
    public boolean visit(TagAttribute attr, FinderContext context) {
        // Attributes get a separate pre-visit pass, distinct from the pass for the tag that owns
        // them.
        ListIterator<TemplateIssueFinder> iter = beginPreVisit();
        while (iter.hasNext()) {
            processPreVisit(iter, iter.next().visit(attr, context));
        }
        return endPreVisit();
    }

    @Override
    public boolean visit(ExpressionOutput expr, FinderContext context) {
        // Same forwarding for expression outputs; each finder receives the same node and context
        // objects.
        ListIterator<TemplateIssueFinder> iter = beginPreVisit();
        while (iter.hasNext()) {
            processPreVisit(iter, iter.next().visit(expr, context));
        }
        return endPreVisit();
    }

    @Override
    public boolean visit(TextOutput text, FinderContext context) {
        // Same forwarding for text outputs.
        ListIterator<TemplateIssueFinder> iter = beginPreVisit();
        while (iter.hasNext()) {
            processPreVisit(iter, iter.next().visit(text, context));
        }
        return endPreVisit();
    }

    @Override
    public void endVisit(Directive directive, FinderContext context) {
        // The post-visit iterator comes from beginPostVisit and may differ from the one the
        // matching visit used, so finders are not assumed to be called in the same order here.
        ListIterator<TemplateIssueFinder> iter = beginPostVisit();
        while (iter.hasNext()) {
            iter.next().endVisit(directive, context);
        }
        // endPostVisit must follow the loop for each node so that the post-visit pass begun above
        // is closed before the next callback.
        endPostVisit();
    }

    @Override
    public void endVisit(Tag tag, FinderContext context) {
        // Same post-visit pass for tags.
        ListIterator<TemplateIssueFinder> iter = beginPostVisit();
        while (iter.hasNext()) {
            iter.next().endVisit(tag, context);
        }
        endPostVisit();
    }

    @Override
    public void endVisit(TagAttribute attr, FinderContext context) {
        // Same post-visit pass for attributes.
        ListIterator<TemplateIssueFinder> iter = beginPostVisit();
        while (iter.hasNext()) {
            iter.next().endVisit(attr, context);
        }
        endPostVisit();
    }

    @Override
    public void endVisit(ExpressionOutput expr, FinderContext context) {
        // Same post-visit pass for expression outputs.
        ListIterator<TemplateIssueFinder> iter = beginPostVisit();
        while (iter.hasNext()) {
            iter.next().endVisit(expr, context);
        }
        endPostVisit();
    }

    @Override
    public void endVisit(TextOutput text, FinderContext context) {
        // Same post-visit pass for text outputs.
        ListIterator<TemplateIssueFinder> iter = beginPostVisit();
        while (iter.hasNext()) {
            iter.next().endVisit(text, context);
        }
        endPostVisit();
    }
}
