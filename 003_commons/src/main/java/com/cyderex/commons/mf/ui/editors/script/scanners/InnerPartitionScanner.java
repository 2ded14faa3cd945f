/*
 * Splits a document into partitions: single-line generation tags opened by '<' plus a configured
 * prefix and closed by "/>", plus expression and section spans between the configured delimiters.
 * All other text is left to the default content type. The content type strings carried by the rule
 * tokens match the entries of PARTITION_TYPES.
 */
package com.cyderex.commons.mf.ui.editors.script.scanners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class InnerPartitionScanner extends RuleBasedPartitionScanner {

    public static final String[] PARTITION_TYPES = { IDocument.DEFAULT_CONTENT_TYPE, "__template_generation_tag",
            "__template_expr", "__template_script" };

    public InnerPartitionScanner(Map<String, String> delimiters, Set<String> generationTagPrefixes) {
        String exprStartDelim = delimiters.get("expressionStartDelimiter");
        String exprEndDelim = delimiters.get("expressionEndDelimiter");
        String scriptStartDelim = delimiters.get("sectionStartDelimiter");
        String scriptEndDelim = delimiters.get("sectionEndDelimiter");

        List<IPredicateRule> rules = new ArrayList<IPredicateRule>();
        if (generationTagPrefixes != null) {
            // Tag rules come first, so a tag is taken whole as one partition even if delimiters
            // appear inside it. With a prefix "p", the rule starts at "<p" and needs "/>" on the
            // same line.
            for (String prefix : generationTagPrefixes) {
                rules.add(new SingleLineRule("<" + prefix, "/>", new Token("__template_generation_tag")));
            }
        }

        rules.add(new SingleLineRule(exprStartDelim, exprEndDelim, new Token("__template_expr")));
        rules.add(new SingleLineRule(scriptStartDelim, scriptEndDelim, new Token("__template_script")));

        setPredicateRules(rules.toArray(new IPredicateRule[rules.size()]));
    }
}
