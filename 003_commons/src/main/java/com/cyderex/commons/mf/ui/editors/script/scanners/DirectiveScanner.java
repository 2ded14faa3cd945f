/*
 * Shows a whole partition in the directive color in italics. With no rules set, every character
 * falls through to the default token built from that preference color.
 */
package com.cyderex.commons.mf.ui.editors.script.scanners;

import com.cyderex.commons.mf.ui.MFUIPreferenceConstants;
import com.cyderex.commons.mf.ui.editors.script.ColorManager;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.SWT;

public class DirectiveScanner extends RuleBasedScanner implements ITokenScanner {

    public DirectiveScanner(ColorManager colorManager) {
        // A null background sets no background color, so only the foreground and the italic style
        // change.
        IToken directiveToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_DIRECTIVE_COLOR")), null, SWT.ITALIC));
        setDefaultReturnToken(directiveToken);
    }
}
