/*
 * Base for script finders that accepts every Directive: visit returns true so its children are
 * walked, and endVisit does nothing.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;

public abstract class AbstractScriptIssueFinder extends AbstractGroovyIssueFinder implements ScriptIssueFinder {

	protected AbstractScriptIssueFinder() {
	}

	@Override
	public boolean visit(final Directive directive, final FinderContext context) {
		return true;
	}

	@Override
	public void endVisit(final Directive directive, final FinderContext context) {
	}
}
