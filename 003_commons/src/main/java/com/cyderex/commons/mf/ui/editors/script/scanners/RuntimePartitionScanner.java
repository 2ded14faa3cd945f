/*
 * Colors the inside of a runtime tag: the tag text gets the runtime tag color, while expression
 * spans, section spans and nested single-line generation tags get their own colors. The
 * constructor builds the tokens from preference colors and configure builds the rules. Until
 * configure runs, every character gets the default token, and a later call replaces the rules.
 */
package com.cyderex.commons.mf.ui.editors.script.scanners;

import com.cyderex.commons.mf.ui.MFUIPreferenceConstants;
import com.cyderex.commons.mf.ui.editors.script.ColorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class RuntimePartitionScanner extends RuleBasedScanner implements ITokenScanner {

    private final IToken tagToken;
    private final IToken exprToken;
    private final IToken scriptToken;

    public RuntimePartitionScanner(ColorManager colorManager) {
        setDefaultReturnToken(new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_RUNTIME_TAG_COLOR")))));
        // Generation tags nested in runtime text reuse the generation tag color rather than a
        // separate one.
        tagToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_GENERATION_TAG_COLOR"))));
        exprToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_EXPR_COLOR"))));
        scriptToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_SCRIPT_COLOR"))));
    }

    public void configure(Map<String, String> delimiters, Set<String> generationTagPrefixes) {
        String exprStartDelim = delimiters.get("expressionStartDelimiter");
        String exprEndDelim = delimiters.get("expressionEndDelimiter");
        String scriptStartDelim = delimiters.get("sectionStartDelimiter");
        String scriptEndDelim = delimiters.get("sectionEndDelimiter");

        List<IRule> rules = new ArrayList<IRule>();
        // Delimiter rules precede the tag rules, so where both could start at the same position
        // the delimiter span is taken. Each rule needs its end sequence on the same line.
        rules.add(new SingleLineRule(exprStartDelim, exprEndDelim, exprToken));
        rules.add(new SingleLineRule(scriptStartDelim, scriptEndDelim, scriptToken));
        if (generationTagPrefixes != null) {
            for (String prefix : generationTagPrefixes) {
                // Each prefix p gives a rule from "<p" to "/>"; a null or empty set adds none.
                rules.add(new SingleLineRule("<" + prefix, "/>", tagToken));
            }
        }

        setRules(rules.toArray(new IRule[0]));
    }
}
