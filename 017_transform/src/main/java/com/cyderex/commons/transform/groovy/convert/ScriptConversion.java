/*
 * Script variant of the Groovy conversion. It finds issues by running all script finders as one
 * composite in a single AST visit. It traces by wrapping a TracerIssueFinder as a script finder
 * and visiting with FakeFinderContext.INSTANCE. Every visit is carried out by a
 * ScriptIssueFinderVisitor built for the given finder and context.
 */
package com.cyderex.commons.transform.groovy.convert;

import java.util.Collection;

import org.codehaus.groovy.ast.GroovyCodeVisitor;

final class ScriptConversion extends AbstractGroovyConversion<ScriptIssueFinder> {

    ScriptConversion(String input, Collection<ScriptIssueFinder> issueFinders, GroovySourceWorker sourceWorker) {
        super(input, issueFinders, sourceWorker);
    }

    @Override
    protected void findIssues(Collection<? extends ScriptIssueFinder> finders, FinderContext finderContext) {
        visitAST(new CompositeScriptIssueFinder(finders), finderContext);
    }

    @Override
    protected void traceAST() {
        visitAST(new ScriptIssueFinderAdapter(new TracerIssueFinder()), FakeFinderContext.INSTANCE);
    }

    @Override
    protected GroovyCodeVisitor createVisitor(ScriptIssueFinder finder, FinderContext finderContext) {
        return new ScriptIssueFinderVisitor(finder, finderContext);
    }

}
