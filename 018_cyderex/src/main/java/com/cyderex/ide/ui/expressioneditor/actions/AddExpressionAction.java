/*
 * Toolbar action that asks the desktop to add a new expression item, passing it the item last
 * given to setItem as the reference point; the action stays enabled whether or not an item is set.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

public class AddExpressionAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	/**
	 * Reference item handed to the desktop when adding; null when none has been set or when the
	 * stored item was found disposed.
	 */
	private AbstractExpressionItem item;
	
	public AddExpressionAction(final ExpressionEditorDesktop editor) {
		super("Add " + editor.getExpressionDescriptor().getExpTitle(), editor);
		this.setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_EXPR));
		this.setDisabledImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.ADD_EXPR_DIS));
		this.setToolTipText("Add a new " + editor.getExpressionDescriptor().getExpTitle() + " after the current selection");
		setItem(null);
	}

	public void run() {
		try {
			// A disposed item is cleared first, so the desktop receives null rather than a
			// disposed widget.
			if(item != null && item.isDisposed())
				setItem(null);
			desktop.addExpressionItem(item);
			this.actionDone();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Enabling does not depend on the item, so adding stays available even with null.
	 */
	public void setItem(AbstractExpressionItem item) {
		this.item = item;
		this.setEnabled(true);
	}

}
