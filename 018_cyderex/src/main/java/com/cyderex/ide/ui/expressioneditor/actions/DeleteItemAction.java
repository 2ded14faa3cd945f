/*
 * Action that removes every selected item that is not yet disposed, then has the desktop purge
 * invalid items and notify listeners once.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.List;

public class DeleteItemAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	public DeleteItemAction(final ExpressionEditorDesktop editor) {
		super("Delete", editor);
		this.setImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_DELETE"));
		this.setDisabledImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_DELETE_DISABLED"));
		this.setToolTipText("Delete the current selection");
	}

	public void run() {
		try {
			List<AbstractEditorItem> sel = desktop.getSelection();
			// An earlier removal in this loop can already have disposed a selected item, such as
			// an operator removed along with its expression, so disposed items are skipped;
			// refresh is false so cleanup and notification run once after the loop.
			for (AbstractEditorItem item : sel) {
				if(item.isDisposed()) 
					continue;
				item.removeItem(false);
			}
			desktop.removeInvalidItems();
			desktop.fireItemChanged(null);
			this.actionDone();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.ui");
		}
	}

	/**
	 * The item argument is ignored; the action is enabled exactly when the desktop selection is
	 * non-empty.
	 */
	@Override
	public void setItem(AbstractExpressionItem item) {
		this.setEnabled(!desktop.getSelection().isEmpty());
	}

}
