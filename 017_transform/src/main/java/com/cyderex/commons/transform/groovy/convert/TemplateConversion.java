/*
 * Runs issue finding over a Groovy template. Metadata is gathered by the base pass and then a
 * TemplateMetadataFinder pass, and issues are found by a single composite of all finders.
 * createVisitor supplies a TemplateIssueFinderVisitor for a given finder and context.
 */
package com.cyderex.commons.transform.groovy.convert;

import java.util.Collection;

import org.codehaus.groovy.ast.GroovyCodeVisitor;

/**A conversion task operating on Groovy template source that
 * finds issues through the attached template issue finders.
 */
final class TemplateConversion
        extends AbstractGroovyConversion<TemplateIssueFinder> {

    TemplateConversion(String input,
            Collection<TemplateIssueFinder> issueFinders,
            GroovySourceWorker sourceWorker) {

        super(input, issueFinders, sourceWorker);
    }

// CONVERSION //

    @Override
    protected void findMetadata(FinderContext finderContext) {
        super.findMetadata(finderContext);
        visitAST(new TemplateMetadataFinder(), finderContext);
    }

    @Override
    protected void findIssues(Collection<? extends TemplateIssueFinder> finders,
            FinderContext finderContext) {
        // Wrapping the finders in one composite means visitAST is called once for all of them, not
        // once per finder.
        visitAST(new CompositeTemplateIssueFinder(finders), finderContext);
    }

    @Override
    protected void traceAST() {
        // The adapter lets the TracerIssueFinder, passed as a GroovyIssueFinder, be walked as a
        // template finder whose template-specific callbacks do nothing.
        visitAST(new TemplateIssueFinderAdapter(new TracerIssueFinder()),
            FakeFinderContext.INSTANCE);
    }

// VISITOR CREATION //

    @Override
    protected GroovyCodeVisitor createVisitor(TemplateIssueFinder finder,
            FinderContext finderContext) {

        return new TemplateIssueFinderVisitor(finder, finderContext);
    }
}
