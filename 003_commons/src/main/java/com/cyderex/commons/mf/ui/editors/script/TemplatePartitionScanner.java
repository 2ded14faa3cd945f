/*
 * Builds the partition scanner for template documents from a map of delimiters and three sets of
 * tag prefixes. The list of predicate rules is ordered runtime tags, DSL tags, EL expressions,
 * generation tags, expressions, scripts, directives. The base scanner tries rules in list order at
 * each position, so earlier rules win where starts overlap. Text that no rule matches falls into
 * the DEFAULT content type.
 */
package com.cyderex.commons.mf.ui.editors.script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class TemplatePartitionScanner extends RuleBasedPartitionScanner {

	public final static String DEFAULT = "__dftl_partition_content_type";

	public final static String SCRIPT = "__template_script";

	public final static String EXPR = "__template_expr";

	public final static String GENERATION_TAG = "__template_generation_tag";

	public final static String RUNTIME_TAG = "__template_runtime_tag";

	public final static String DSL_TAG = "__template_dsl_tag";

	public final static String EL_EXPR = "__template_elexpr";
	
	public final static String DIRECTIVE = "__template_directive";

	/**
	 * Every content type this scanner can produce, including DEFAULT for unmatched text.
	 */
	public final static String[] PARTITION_TYPES = { DEFAULT, GENERATION_TAG, EXPR, SCRIPT, RUNTIME_TAG, DSL_TAG, EL_EXPR, DIRECTIVE };
	
	public static final String DIRECTIVE_START_DEL = "#?";
	public static final String TAG_START_DEL = "<";
	public static final String TAG_END_DEL = "/>";
	public static final String BODY_TAG_END_DEL = ">";
	public static final String END_TAG_START_DEL = "</";

	// ==============================
	// Public Constructors
	// ==============================

	public TemplatePartitionScanner(Map<String, String> delimiters, Set<String> generationTagPrefixes, Set<String> runtimeTagPrefixes,
			Set<String> dslTagPrefixes) {
		// The four delimiter keys read here; the whole map is also handed to each NestedTagRule.
		String exprStartDelim = delimiters.get("expressionStartDelimiter");
		String exprEndDelim = delimiters.get("expressionEndDelimiter");
		String scriptStartDelim = delimiters.get("sectionStartDelimiter");
		String scriptEndDelim = delimiters.get("sectionEndDelimiter");

		// List order is the order of trial, so moving a rule changes which partition wins on
		// overlapping starts.
		List<IPredicateRule> rules = new ArrayList<IPredicateRule>();

		// Add rules for runtimes
		if (runtimeTagPrefixes != null) {
			for (String prefix : runtimeTagPrefixes) {
				// For prefix "r:" this covers "<r:…>", "<r:…/>" and the one-line closing "</r:…>";
				// all three give RUNTIME_TAG, so it does not matter whether the body rule or the
				// self-closing rule matches first.
				rules.add(new NestedTagRule(TAG_START_DEL + prefix, BODY_TAG_END_DEL, new Token(RUNTIME_TAG), generationTagPrefixes, delimiters));
				rules.add(new NestedTagRule(TAG_START_DEL + prefix, TAG_END_DEL, new Token(RUNTIME_TAG), generationTagPrefixes, delimiters));
				rules.add(new SingleLineRule(END_TAG_START_DEL + prefix, BODY_TAG_END_DEL, new Token(RUNTIME_TAG)));
			}
		}

		// Add rules for custom tags
		if (dslTagPrefixes != null) {
			for (String prefix : dslTagPrefixes) {
				// DSL tags mirror runtime tags, except that their nested rules receive no
				// generation prefixes.
				rules.add(new NestedTagRule(TAG_START_DEL + prefix, BODY_TAG_END_DEL, new Token(DSL_TAG), null, delimiters));
				rules.add(new NestedTagRule(TAG_START_DEL + prefix, TAG_END_DEL, new Token(DSL_TAG), null, delimiters));
				rules.add(new SingleLineRule(END_TAG_START_DEL + prefix, BODY_TAG_END_DEL, new Token(DSL_TAG)));
			}
		}
		
		// EL expressions
		rules.add(new SingleLineRule("${", "}", new Token(EL_EXPR)));
		
		// Add rule for standard tags
		if (generationTagPrefixes != null) {
			for (String prefix : generationTagPrefixes) {
				// Generation tags use single-line rules, so a tag split across lines is not
				// partitioned. Because they come after runtime and DSL rules, a start matching
				// both kinds becomes a runtime or DSL partition.
				rules.add(new SingleLineRule(TAG_START_DEL + prefix, BODY_TAG_END_DEL, new Token(GENERATION_TAG)));
				rules.add(new SingleLineRule(TAG_START_DEL + prefix, TAG_END_DEL, new Token(GENERATION_TAG)));
				rules.add(new SingleLineRule(END_TAG_START_DEL + prefix, BODY_TAG_END_DEL, new Token(GENERATION_TAG)));
			}
		}

		// Add rule for expression
		rules.add(new SingleLineRule(exprStartDelim, exprEndDelim, new Token(EXPR)));

		// Add rule for scripts
		rules.add(new MultiLineRule(scriptStartDelim, scriptEndDelim, new Token(SCRIPT)));
		
		// Add rule for directives
		rules.add(new EndOfLineRule("#?", new Token(DIRECTIVE)));

		// The expression rule precedes the script rule: with delimiters "[%=" and "[%", "[%= x %]"
		// becomes EXPR, whereas the reverse order would claim it as SCRIPT. A directive runs from
		// "#?" to end of line.
		IPredicateRule[] result = new IPredicateRule[rules.size()];
		setPredicateRules(rules.toArray(result));
	}

}
