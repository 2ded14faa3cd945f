/*
 * Offers a registered parameter type name as the value for input and output directive parameters.
 * Its HTML description is built from the type's description, or "Parameter type" when there is
 * none, followed by the canonical name of the constrained Java type.
 */
package com.cyderex.commons.mf.ui.editors.script.assistant;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.transform.groovy.GroovyScriptParser;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;

public class ParameterTypeProposal extends DirectiveParameterProposal {
    private static final String[] DIRECTIVE_NAMES = new String[] {
        GroovyScriptParser.getInputDirectiveType().getPrefixedName(),
        GroovyScriptParser.getOutputDirectiveType().getPrefixedName() };
    private String typeName;

    public ParameterTypeProposal(String typeName, IGroovyParameterAdapter.IType type) {
        super(DIRECTIVE_NAMES, typeName);
        this.typeName = typeName;
        image = MFImages.PARAM_TYPE.get();
        proposalInfo = new StringBuilder()//
            .append(type.getDescription() != null ? type.getDescription() : "Parameter type")//
            .append("<br><br>")//
            .append("<dt>Constrained type:</dt><dd>")//
            .append(type.getJavaType().getCanonicalName())//
            .append("</dd>")//
            .toString();
    }


    protected boolean isValuePrefix(String prefix) {
        // A prefix containing any whitespace never matches. Otherwise the prefix must begin the
        // type name, so "Str" matches "String" and an empty prefix matches every type.
        for (char c : prefix.toCharArray()) {
            if (Character.isWhitespace(c)) {
                return false;
            }
        }
        return typeName.startsWith(prefix);
    }
}
