/*
 * Checks how a stored boolean pattern "true|false" is split into its two display texts when the
 * part before the bar is empty.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A boolean pattern is stored as "trueValue|falseValue"; the configuration shows the two values
 * again in their own fields.
 */
public class LocalePatternCompositeTest {

	@Test
	public void anEmptyTrueValueStaysEmpty() {
		// An empty part before the bar gives an empty string, not the whole pattern and not a
		// default.
		assertEquals("", LocalePatternComposite.getYesText("|No"));
		assertEquals("No", LocalePatternComposite.getNoText("|No"));
	}
}
