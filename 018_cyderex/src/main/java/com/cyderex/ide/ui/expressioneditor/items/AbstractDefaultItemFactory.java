/*
 * Base item factory with final builders for operation and bracket items; subclasses supply the
 * remaining ItemFactory methods.
 */
package com.cyderex.ide.ui.expressioneditor.items;

import com.cyderex.ide.ui.expressioneditor.BracketType;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

public abstract class AbstractDefaultItemFactory implements ExpressionEditorDesktop.ItemFactory {

	public final OperationItem appendOperationItem(final String[] items, final ExpressionEditorDesktop editor, final String value) {
		return new OperationItem(items, editor, value);
	}

	/**
	 * The value picks the bracket: OPEN_VALUE gives an open bracket with flag false,
	 * NOT_OPEN_VALUE an open bracket with flag true, and any other value a closing bracket.
	 */
	public final BracketItem appendBracketItem(final ExpressionEditorDesktop editor, final String value) {
		BracketItem c;
		if(BracketType.Helper.OPEN_VALUE.equals(value))
			c = new BracketItem.Open(editor, false);
		else if(BracketType.Helper.NOT_OPEN_VALUE.equals(value))
			c = new BracketItem.Open(editor, true);
		else
			c = new BracketItem.Close(editor);
		return c;
	}
}
