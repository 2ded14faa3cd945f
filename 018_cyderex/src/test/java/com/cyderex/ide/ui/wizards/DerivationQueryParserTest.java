/*
 * Tokenizes a calculated attribute's expression with DerivationQueryParser, using no known names
 * and the page's operators as both operator lists, and checks that numeric constants come out
 * whole.
 */
package com.cyderex.ide.ui.wizards;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Tokens of a calculated attribute's expression as the derived expression editor gets them.
 */
public class DerivationQueryParserTest {

	/** The operators of the calculated attribute page. */
	private static final String[] OPS = new String[] { "+", "-", "*", "/", "||" };

	@Test
	public void numberConstantsKeepTheirDigits() {
		List<String> tokens = new ArrayList<String>();
		// An empty Pair array means no names are resolved, yet Price still comes out as a token of
		// its own.
		for (ExpressionEditorDesktop.ITokenExpInfo token : DerivationQueryParser.getExpressionList("Price * 1.05 + 007",
				new Pair[0], OPS, OPS)) {
			tokens.add(token.geValue());
		}
		// 1.05 keeps its decimal point and 007 keeps its leading zeros: constants stay as they
		// were typed and are not parsed into numbers.
		assertEquals("[Price, *, 1.05, +, 007]", tokens.toString());
	}
}
