/*
 * Lets any GroovyIssueFinder act as a TemplateIssueFinder. The delegate is handed to the
 * delegating base class, while every template-specific visit returns true and every endVisit does
 * nothing.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;
import com.cyderex.commons.transform.groovy.convert.tree.ExpressionOutput;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;
import com.cyderex.commons.transform.groovy.convert.tree.TextOutput;

/**Adapter class for {@link TemplateIssueFinder} subclasses.
 * All provided methods provide trivial implementations.
 */
final class TemplateIssueFinderAdapter extends AbstractDelegatingGroovyIssueFinder
        implements TemplateIssueFinder {
	/**
	 * TemplateConversion uses this to run a TracerIssueFinder over templates.
	 */
	TemplateIssueFinderAdapter(GroovyIssueFinder delegate) {
		super(delegate);
	}

	@Override
	public boolean visit(Directive dir, FinderContext context) {
		// Returns true unconditionally; the other four visit methods do the same.
		return true;
	}

	@Override
	public boolean visit(Tag tag, FinderContext context) {
		return true;
	}

	@Override
	public boolean visit(TagAttribute attr, FinderContext context) {
		return true;
	}

	@Override
	public boolean visit(ExpressionOutput expr, FinderContext context) {
		return true;
	}

	@Override
	public boolean visit(TextOutput text, FinderContext context) {
		return true;
	}

	@Override
	public void endVisit(Directive dir, FinderContext context) {
		//no op
	}

	@Override
	public void endVisit(Tag tag, FinderContext context) {
		//no op
	}

	@Override
	public void endVisit(TagAttribute attr, FinderContext context) {
		//no op
	}

	@Override
	public void endVisit(ExpressionOutput expr, FinderContext context) {
		//no op
	}

	@Override
	public void endVisit(TextOutput text, FinderContext context) {
		//no op
	}
}
