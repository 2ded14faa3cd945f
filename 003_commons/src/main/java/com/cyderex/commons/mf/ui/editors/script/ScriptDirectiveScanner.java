/*
 * Colors directive text with one preference color: all text is italic by default, and a '#'
 * followed by letters is drawn bold.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.mf.ui.MFUIPreferenceConstants;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

class ScriptDirectiveScanner extends RuleBasedScanner {
	public ScriptDirectiveScanner( ColorManager colorManager ) {
		Color color = colorManager.getColor( MFUIPreferenceConstants.getRGBColor( "TEMPLATE_DIRECTIVE_COLOR" ) );
		setDefaultReturnToken( new Token( new TextAttribute( color, null, SWT.ITALIC ) ) );

		IToken directiveName = new Token( new TextAttribute( color, null, SWT.BOLD ) );

		// No specific words are registered, so every detected word gets the bold token. For
		// "#include foo", "#include" is bold and " foo" stays italic. A word ends at the first
		// non-letter, so in "#a1" only "#a" is bold.
		WordRule nameRule = new WordRule( new IWordDetector() {
			public boolean isWordStart( char c ) {
				if ( c == '#' ) {
					return true;
				}
				return false;
			}
			public boolean isWordPart( char c ) {
				return Character.isLetter( c );
			}
		}, directiveName );

		IRule[] rules = new IRule[] { nameRule };

		setRules( rules );
	}
}
