package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Directive;

import org.codehaus.groovy.ast.stmt.ExpressionStatement;

/**
 * A {@link org.codehaus.groovy.ast.GroovyCodeVisitor} which gives an opportunity to
 * attached {@linkplain ScriptIssueFinder issue finders} to visit into
 * the script structure.
 */
class ScriptIssueFinderVisitor extends AbstractGroovyIssueFinderVisitor<ScriptIssueFinder> {

    /**Initializes the visitor with a given issue finder and context
     */
    ScriptIssueFinderVisitor(ScriptIssueFinder finder, FinderContext context) {
        super(finder, context);
    }

    /**Initializes the visitor with a collection of issue finders and context
     */
    ScriptIssueFinderVisitor(
            Iterable<? extends ScriptIssueFinder> finders,
            FinderContext context) {

        // All finders are wrapped in one composite, so a single AST walk serves them all.
        super(new CompositeScriptIssueFinder(finders), context);
    }

// VISITOR METHODS //

    @Override
    public void visitExpressionStatement(ExpressionStatement statement) {
        // Directive statements return here without calling super.
        if (Directive.isValidAST(statement)) {
            visitDirective(statement);
            return;
        }

        super.visitExpressionStatement(statement);
    }

    /**
     * Directive statements bypass the inherited walk, so their sub-expressions never reach the
     * finder through the generic visitor methods. Each directive gets the four callbacks in this
     * fixed order: preVisit, visit, endVisit, postVisit.
     */
    private void visitDirective(ExpressionStatement statement) {
        Directive directive = Directive.of(statement);

        finder.preVisit(directive, context);
        finder.visit(directive, context);
        finder.endVisit(directive, context);
        finder.postVisit(directive, context);
    }
}
