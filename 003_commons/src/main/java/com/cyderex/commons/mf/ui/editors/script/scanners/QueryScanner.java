/*
 * Builds a rule-based scanner for query text whose colours come from the template preferences
 * through the shared ColorManager, which owns and frees them. Each position is tried against the
 * rules in order, and text no rule claims gets the default script colour.
 */
package com.cyderex.commons.mf.ui.editors.script.scanners;

import com.cyderex.commons.mf.ui.MFUIPreferenceConstants;
import com.cyderex.commons.mf.ui.editors.script.ColorManager;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Colors a query: its keywords in bold whatever their case, quoted strings in the string color,
 * and line and block comments in gray.
 */
public class QueryScanner extends RuleBasedScanner {

	private static final String[] KEYWORDS = { "select", "distinct", "from", "where", "and", "or", "not", "in",
			"is", "null", "like", "between", "exists", "join", "inner", "left", "right", "outer", "fetch", "on",
			"with", "group", "by", "having", "order", "asc", "desc", "as", "union", "all", "update", "set", "delete",
			"insert", "into", "values", "case", "when", "then", "else", "end", "count", "sum", "avg", "min", "max" };

	public QueryScanner(ColorManager colorManager) {
		Color textColor = colorManager.getColor(MFUIPreferenceConstants.getRGBColor("TEMPLATE_SCRIPT_COLOR"));
		Color stringColor = colorManager.getColor(MFUIPreferenceConstants.getRGBColor("TEMPLATE_STRING_COLOR"));
		setDefaultReturnToken(new Token(new TextAttribute(textColor)));
		IToken stringToken = new Token(new TextAttribute(stringColor));
		// A draw2d shared colour, not made by the ColorManager, so it is not freed with the
		// editor's colours.
		IToken commentToken = new Token(new TextAttribute(ColorConstants.gray));
		IToken keywordToken = new Token(new TextAttribute(textColor, null, SWT.BOLD));
		WordRule keywordRule = new WordRule(new IWordDetector() {
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}

			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
		}, Token.UNDEFINED, true);
		for (String keyword : KEYWORDS) {
			keywordRule.addWord(keyword, keywordToken);
		}
		// Comments and strings are tried before keywords, so a keyword inside them keeps the
		// comment or string colour; strings must close on their line and skip a quote escaped with
		// a backslash.
		setRules(new IRule[] { new EndOfLineRule("--", commentToken), new MultiLineRule("/*", "*/", commentToken),
				new SingleLineRule("'", "'", stringToken, '\\'), new SingleLineRule("\"", "\"", stringToken, '\\'),
				keywordRule });
	}
}
