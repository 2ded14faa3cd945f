/*
 * Supplies the standard editing actions for a desktop: add, edit and delete, each newly built for
 * the given editor and returned in that order.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionFactory implements ExpressionEditorDesktop.ActionFactory {

	/**
	 * A new list is built on every call.
	 */
	public List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> getEditingActions(final ExpressionEditorDesktop editor) {
		List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> actions = new ArrayList<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction>();
		actions.add(new AddExpressionAction(editor));
		actions.add(new EditExpressionAction(editor));
		actions.add(new DeleteItemAction(editor));
		return actions;
	}

	/**
	 * Returns null rather than an empty list, so callers must check for null when there are no
	 * extra actions.
	 */
	public List<ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction> getExtraActions(ExpressionEditorDesktop editor) {
		return null;
	}

}
