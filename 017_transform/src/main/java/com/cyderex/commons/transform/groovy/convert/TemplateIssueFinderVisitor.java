/*
 * Walks a Groovy AST and reports template constructs to a finder. Each expression statement is
 * matched against four kinds: text output, expression output, tag and directive. Each match is
 * reported through preVisit, visit, endVisit and postVisit, in that order, with the shared
 * context. Children of tags and expression outputs are visited only when both preVisit and visit
 * return true. endVisit and postVisit run in every case.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Optional;
import com.cyderex.commons.transform.groovy.convert.tree.Directive;
import com.cyderex.commons.transform.groovy.convert.tree.ExpressionOutput;
import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.cyderex.commons.transform.groovy.convert.tree.TagAttribute;
import com.cyderex.commons.transform.groovy.convert.tree.TextOutput;

import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;

/**
 * A visitor that invokes the callbacks of a
 * {@link TemplateIssueFinder}.
 */
class TemplateIssueFinderVisitor extends AbstractGroovyIssueFinderVisitor<TemplateIssueFinder> {

	TemplateIssueFinderVisitor(TemplateIssueFinder finder, FinderContext context) {
		super(finder, context);
	}

	TemplateIssueFinderVisitor(Iterable<? extends TemplateIssueFinder> finders, FinderContext context) {
		// wrap the list into a composite finder
		super(new CompositeTemplateIssueFinder(finders), context);
	}

	@Override
	public void visitExpressionStatement(ExpressionStatement statement) {
		// The kinds are tested in this order and the first match wins; anything else goes to the
		// superclass traversal.
		if (TextOutput.isValidAST(statement)) {
			visitTextOutput(statement);
		} else if (ExpressionOutput.isValidAST(statement)) {
			visiExpressionOutput(statement);
		} else if (Tag.isValidAST(statement)) {
			visitTag(statement);
		} else if (Directive.isValidAST(statement)) {
			visitDirective(statement);
		} else {
			super.visitExpressionStatement(statement);
		}
	}

	/**
	 * A directive has no child nodes, so the callbacks' return values are ignored and all four
	 * always run.
	 */
	private void visitDirective(ExpressionStatement statement) {
		Directive directive = Directive.of(statement);
		finder.preVisit(directive, context);
		finder.visit(directive, context);
		finder.endVisit(directive, context);
		finder.postVisit(directive, context);
	}

	private void visitTag(ExpressionStatement statement) {
		Tag tag = Tag.of(statement);
		// If preVisit returns false, visit is not called, and neither attributes nor body are
		// walked.
		if (finder.preVisit(tag, context) && finder.visit(tag, context)) {
			for (TagAttribute attr : tag.getAttributes()) {
				if (finder.preVisit(attr, context) && finder.visit(attr, context)) {
					// The attribute value is walked by this visitor, so template constructs nested
					// in it also reach the finder.
					attr.getValue().visit(this);
				}
				// These run even for an attribute whose preVisit or visit returned false.
				finder.endVisit(attr, context);
				finder.postVisit(attr, context);
			}
			Optional<ClosureExpression> bodyClosure = tag.getBody();
			if (bodyClosure.isPresent()) {
				bodyClosure.get().visit(this);
			}
		}
		finder.endVisit(tag, context);
		finder.postVisit(tag, context);
	}

	private void visiExpressionOutput(ExpressionStatement statement) {
		ExpressionOutput expr = ExpressionOutput.of(statement);
		if (finder.preVisit(expr, context) && finder.visit(expr, context)) {
			// The wrapped expression is walked only after both callbacks accept the output node.
			expr.getExpression().visit(this);
		}
		finder.endVisit(expr, context);
		finder.postVisit(expr, context);
	}

	private void visitTextOutput(ExpressionStatement statement) {
		TextOutput textOutput = TextOutput.of(statement);
		finder.preVisit(textOutput, context);
		finder.visit(textOutput, context);
		finder.endVisit(textOutput, context);
		finder.postVisit(textOutput, context);
	}

}
