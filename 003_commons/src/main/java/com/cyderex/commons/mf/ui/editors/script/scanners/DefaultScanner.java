/*
 * Colors every character of its partition in the template text color. It sets a default token and
 * no rules, so each scan step returns that one token and nothing is singled out.
 */
package com.cyderex.commons.mf.ui.editors.script.scanners;

import com.cyderex.commons.mf.ui.MFUIPreferenceConstants;
import com.cyderex.commons.mf.ui.editors.script.ColorManager;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

public class DefaultScanner extends RuleBasedScanner implements ITokenScanner {

    public DefaultScanner(ColorManager colorManager) {
        IToken defaultToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_TEXT_COLOR"))));
        setDefaultReturnToken(defaultToken);
    }
}
