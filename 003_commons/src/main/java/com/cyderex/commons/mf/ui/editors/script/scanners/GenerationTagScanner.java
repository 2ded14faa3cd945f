/*
 * Colors the inside of a generation tag. Text from a space to the next '=' on the line is an
 * attribute name, quoted text is an attribute value, and everything else, such as the tag name and
 * brackets, gets the generation tag color.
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

public class GenerationTagScanner extends RuleBasedScanner implements ITokenScanner {

    public GenerationTagScanner(ColorManager colorManager) {
        setDefaultReturnToken(new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_GENERATION_TAG_COLOR")))));
        IToken attributeNameToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_ATTRIBUTE_COLOR"))));
        IToken attributeValueToken = new Token(new TextAttribute(colorManager.getColor(MFUIPreferenceConstants
                .getRGBColor("TEMPLATE_STRING_COLOR"))));
        // The name rule runs from any space to the next '=' on the line, so in <x a b="1"/> the
        // span " a b=" is one name token. A space with no later '=' on its line keeps the tag
        // color.
        setRules(new IRule[] { new SingleLineRule(" ", "=", attributeNameToken),
                new SingleLineRule("\"", "\"", attributeValueToken, '\\'),
                new SingleLineRule("'", "'", attributeValueToken, '\\') });
    }
}
