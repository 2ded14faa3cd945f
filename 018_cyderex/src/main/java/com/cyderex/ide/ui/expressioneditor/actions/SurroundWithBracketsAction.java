/*
 * Action that wraps the selected range in brackets by passing the first and last items of the
 * desktop selection to the desktop's static surroundWithBrackets.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.List;

public class SurroundWithBracketsAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	public SurroundWithBracketsAction(final ExpressionEditorDesktop editor) {
		super("Surround with Brackets", editor);
		this.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_EXPR_BRACKET));
		this.setDisabledImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_EXPR_BRACKET_DIS));
		this.setToolTipText("Surround the current selection with brackets");
	}

	public void run() {
		try {
			List<AbstractEditorItem> sel = desktop.getSelection();
			// With an empty selection it returns before actionDone, so no completion is reported.
			if(sel.isEmpty()) return;
			// Only the two ends of the selection list are used, so the list order defines the
			// bracketed range; with a single selected item both ends are that item.
			ExpressionEditorDesktop.surroundWithBrackets(sel.get(0), sel.get(sel.size() - 1));
			this.actionDone();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.ui");
		}
	}

	/**
	 * The item is ignored and the enabled state is never changed here.
	 */
	@Override
	public void setItem(AbstractExpressionItem item) {
		//nothing to do
	}

}
