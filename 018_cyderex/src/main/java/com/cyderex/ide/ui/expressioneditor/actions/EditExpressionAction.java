/*
 * Action that opens the editing dialog of the expression item last set through setItem, and is
 * enabled only while such an item is set.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

public class EditExpressionAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {
	
	private AbstractExpressionItem item;

	public EditExpressionAction(final ExpressionEditorDesktop editor) {
		super("Edit", editor);
		this.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EDIT_EXPR));
		this.setDisabledImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.EDIT_EXPR_DIS));
		this.setToolTipText("Edit the current selection");
		setItem(null);
	}

	public void run() {
		try {
			// With no item the run only reports completion; a disposed item is cleared, which also
			// disables the action, instead of being edited.
			if(item != null) {
				if(item.isDisposed())
					setItem(null);
				else
					item.editExpression();
			}
			this.actionDone();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Enabled exactly when item is non-null, so the null passed by the constructor starts the
	 * action disabled.
	 */
	public void setItem(AbstractExpressionItem item) {
		this.item = item;
		this.setEnabled(item != null);
	}

}
