/*
 * Prints a Groovy AST back to source using the inherited printer, and changes only how GString
 * expressions are written. The format given to setOutputFormat makes that choice, and the DEFAULT
 * format applies until it is called.
 */
package com.cyderex.commons.transform.groovy.convert;

import com.google.common.base.Preconditions;

import groovy.inspect.swingui.AstNodeToScriptVisitor;

import java.io.Writer;

import org.codehaus.groovy.ast.expr.GStringExpression;

/**
 * Groovy's AST-to-source printer with an {@link OutputFormat}: a GString is written as a quoted
 * literal when the format constantifies GStrings, else as its bare text (as in a tag attribute value).
 */
class ASTNodeToScriptVisitor extends AstNodeToScriptVisitor {

    /**
     * Never null, because the setter rejects null, so visitGStringExpression reads it without a
     * check.
     */
    private OutputFormat outputFormat = OutputFormat.DEFAULT;

    ASTNodeToScriptVisitor(Writer writer) {
        super(writer);
    }

    void setOutputFormat(OutputFormat outputFormat) {
        // Throws NullPointerException on null and keeps the format that was already set.
        this.outputFormat = Preconditions.checkNotNull(outputFormat);
    }

    @Override
    public void visitGStringExpression(GStringExpression expression) {
        if (outputFormat.isUseConstantGStrings()) {
            super.visitGStringExpression(expression);
        } else {
            // Writes the expression's text as it stands, without the quoting that the inherited
            // printer would add.
            print(expression.getText());
        }
    }
}
