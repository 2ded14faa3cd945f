/*
 * Colors expression text in the expression color, and single- or double-quoted strings inside it
 * in the string color.
 */
package com.cyderex.commons.mf.ui.editors.script.scanners;

import com.cyderex.commons.mf.ui.MFUIPreferenceConstants;
import com.cyderex.commons.mf.ui.editors.script.ColorManager;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class ExprScanner extends RuleBasedScanner implements ITokenScanner {

    public ExprScanner(ColorManager colorManager) {
        setDefaultReturnToken(new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_EXPR_COLOR")))));
        IToken stringToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_STRING_COLOR"))));
        // A backslash escapes the next character, so in "a\"b" the inner quote does not end the
        // string. A quote left open to the end of its line is not matched and keeps the expression
        // color.
        setRules(new IRule[] { new SingleLineRule("\"", "\"", stringToken, '\\'),
                new SingleLineRule("'", "'", stringToken, '\\') });
    }
}
