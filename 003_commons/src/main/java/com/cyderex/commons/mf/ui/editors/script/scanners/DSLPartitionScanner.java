/*
 * Colors a line of template text: once configure has run, spans between the expression delimiters
 * and between the section delimiters get their own colors. Words starting with a runtime attribute
 * prefix get the runtime tag color, and every other character gets the template text color. The
 * constructor builds the tokens once from preference colors, and configure builds the rules from
 * them. Until configure is called, only the default color applies.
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
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordPatternRule;

public class DSLPartitionScanner extends RuleBasedScanner implements ITokenScanner {

    /**
     * These tokens are built once and reused by every configure call, so reconfiguring changes
     * only the rules.
     */
    private final IToken exprToken;
    private final IToken scriptToken;
    private final IToken runtimeAttributeNameToken;

    public DSLPartitionScanner(ColorManager colorManager) {
        setDefaultReturnToken(new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_TEXT_COLOR")))));
        exprToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_EXPR_COLOR"))));
        scriptToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_SCRIPT_COLOR"))));
        runtimeAttributeNameToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_RUNTIME_TAG_COLOR"))));
    }

    public void configure(Map<String, String> delimiters, Set<String> runtimeAttributePrefixes) {
        String exprStartDelim = delimiters.get("expressionStartDelimiter");
        String exprEndDelim = delimiters.get("expressionEndDelimiter");
        String scriptStartDelim = delimiters.get("sectionStartDelimiter");
        String scriptEndDelim = delimiters.get("sectionEndDelimiter");

        List<IRule> rules = new ArrayList<IRule>();
        // Rules are tried in list order at each position, so if the section start delimiter begins
        // with the expression start delimiter, the expression rule wins. A span whose end
        // delimiter is not on the same line is not matched.
        rules.add(new SingleLineRule(exprStartDelim, exprEndDelim, exprToken));
        rules.add(new SingleLineRule(scriptStartDelim, scriptEndDelim, scriptToken));
        if (runtimeAttributePrefixes != null) {
            IWordDetector detector = new IWordDetector() {

                @Override
                public boolean isWordStart(char c) {
                    return Character.isJavaIdentifierStart(c);
                }

                @Override
                public boolean isWordPart(char c) {
                    // Hyphens continue a name, so with a prefix of "data-" the text "data-item-id"
                    // becomes one runtime tag token. It ends at the first character, such as '='
                    // or a space, that is neither an identifier part nor a hyphen.
                    if (!Character.isJavaIdentifierPart(c) && c != '-') {
                        return false;
                    }
                    return true;
                }
            };
            for (String prefix : runtimeAttributePrefixes) {
                rules.add(new WordPatternRule(detector, prefix, "", runtimeAttributeNameToken));
            }
        }

        // Replaces any rules set by an earlier call; with a null or empty prefix set only the two
        // delimiter rules remain.
        setRules(rules.toArray(new IRule[0]));
    }
}
