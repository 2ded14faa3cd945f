/*
 * Highlights script sections: line and block comments in gray, single-, double- and triple-quoted
 * strings in the string color, listed keywords in bold script color, and other text in plain
 * script color. Rules are tried in list order at each position. A keyword rule that checks the
 * previous character keeps keywords from being found inside longer identifiers.
 */
package com.cyderex.commons.mf.ui.editors.script.scanners;

import com.cyderex.commons.mf.ui.MFUIPreferenceConstants;
import com.cyderex.commons.mf.ui.editors.script.ColorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public class ScriptScanner extends RuleBasedScanner implements ITokenScanner {

    /**
     * Static and shared by every instance. Each constructor call adds the same words again, which
     * the HashSet ignores, so the set keeps its size.
     */
    private static final Set<String> KEYWORDS = new HashSet<>();

    public ScriptScanner(ColorManager colorManager) {
        KEYWORDS.add("byte");
        KEYWORDS.add("public");
        KEYWORDS.add("case");
        KEYWORDS.add("short");
        KEYWORDS.add("break");
        KEYWORDS.add("while");
        KEYWORDS.add("new");
        KEYWORDS.add("instanceof");
        KEYWORDS.add("implements");
        KEYWORDS.add("synchronized");
        KEYWORDS.add("const");
        KEYWORDS.add("float");
        KEYWORDS.add("package");
        KEYWORDS.add("return");
        KEYWORDS.add("throw");
        KEYWORDS.add("null");
        KEYWORDS.add("def");
        KEYWORDS.add("threadsafe");
        KEYWORDS.add("protected");
        KEYWORDS.add("class");
        KEYWORDS.add("throws");
        KEYWORDS.add("do");
        KEYWORDS.add("strictfp");
        KEYWORDS.add("super");
        KEYWORDS.add("transient");
        KEYWORDS.add("native");
        KEYWORDS.add("interface");
        KEYWORDS.add("final");
        KEYWORDS.add("if");
        KEYWORDS.add("double");
        KEYWORDS.add("volatile");
        KEYWORDS.add("as");
        KEYWORDS.add("assert");
        KEYWORDS.add("catch");
        KEYWORDS.add("try");
        KEYWORDS.add("goto");
        KEYWORDS.add("enum");
        KEYWORDS.add("int");
        KEYWORDS.add("for");
        KEYWORDS.add("extends");
        KEYWORDS.add("boolean");
        KEYWORDS.add("char");
        KEYWORDS.add("private");
        KEYWORDS.add("default");
        KEYWORDS.add("false");
        KEYWORDS.add("this");
        KEYWORDS.add("static");
        KEYWORDS.add("abstract");
        KEYWORDS.add("continue");
        KEYWORDS.add("finally");
        KEYWORDS.add("else");
        KEYWORDS.add("import");
        KEYWORDS.add("in");
        KEYWORDS.add("void");
        KEYWORDS.add("switch");
        KEYWORDS.add("true");
        KEYWORDS.add("long");
        
        Color textColor = colorManager.getColor(MFUIPreferenceConstants.getRGBColor("TEMPLATE_SCRIPT_COLOR"));
        Color stringColor = colorManager.getColor(MFUIPreferenceConstants.getRGBColor("TEMPLATE_STRING_COLOR"));
        setDefaultReturnToken(new Token(new TextAttribute(textColor, null, SWT.NONE)));
        IToken stringToken = new Token(new TextAttribute(stringColor));
        // Comments use a fixed gray from draw2d rather than a preference color.
        IToken commentToken = new Token(new TextAttribute(ColorConstants.gray));
        IToken wordToken = new Token(new TextAttribute(textColor, null, SWT.BOLD));


        WordRule keyWordRule = new WordRule(new IWordDetector() {

            @Override
            public boolean isWordStart(char c) {
                return Character.isJavaIdentifierStart(c);
            }

            @Override
            public boolean isWordPart(char c) {
                return Character.isJavaIdentifierPart(c);
            }

        }) {

            /** Matches a keyword only when the preceding character does not belong to an identifier. */
            @Override
            public IToken evaluate(ICharacterScanner scanner) {
                // Steps back one character and reads it again, which yields the character just
                // before the current position and leaves the scanner where it was. Example: in
                // "xif" the whole word is not a keyword, so the scanner moves past 'x' alone. At
                // 'i' the previous character 'x' is an identifier part, so this returns undefined
                // and "if" is not shown bold.
                scanner.unread();
                char c = (char) scanner.read();
                if (!Character.isJavaIdentifierPart(c)) {
                    return super.evaluate(scanner);
                }
                return Token.UNDEFINED;
            }

        };
        // WordRule bolds a word only when its full text is in the set, so "iffy" stays plain even
        // though it starts with "if".
        for (String keyWord : KEYWORDS) {
            keyWordRule.addWord(keyWord, wordToken);
        }

        List<IRule> rules = new ArrayList<IRule>();
        rules.add(new EndOfLineRule("//", commentToken));
        // The triple-quote rules must precede the single-line quote rules, or ''' would be read as
        // the empty string '' followed by a stray quote. These strings may span lines.
        rules.add(new MultiLineRule("'''", "'''", stringToken, '\\'));
        rules.add(new MultiLineRule("\"\"\"", "\"\"\"", stringToken, '\\'));
        rules.add(new SingleLineRule("\"", "\"", stringToken, '\\'));
        rules.add(new SingleLineRule("'", "'", stringToken, '\\'));
        rules.add(keyWordRule);
        rules.add(new MultiLineRule("/*", "*/", commentToken, (char) 0, true));
        IRule[] result = new IRule[rules.size()];
        rules.toArray(result);
        setRules(result);
    }

}
