/*
 * Action that moves the selection left or right within the desktop's row of item controls, in one
 * of two modes set through setItemData. When nextItem is set, it moves the single selection and
 * then the controls from nextItem onward to the end; otherwise it inverts the selection with
 * blockToInvert. The direction flag affects only label, icons and tooltip, since the caller
 * computes the move data. After either move the desktop purges invalid items and fires a change.
 */
package com.cyderex.ide.ui.expressioneditor.actions;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.expressioneditor.AbstractEditorItem;
import com.cyderex.ide.ui.expressioneditor.ExpressionEditorDesktop;
import com.cyderex.ide.ui.expressioneditor.items.AbstractExpressionItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.swt.widgets.Control;

public class MoveAction extends ExpressionEditorDesktop.AbstractExpressionEditorDesktopAction {

	/**
	 * Block swapped with the selection through AbstractEditorItem.invert; used only when nextItem
	 * is null.
	 */
	private List<AbstractEditorItem> blockToInvert;

	/**
	 * First control of the tail that is moved to the end; takes priority over blockToInvert.
	 */
	private AbstractEditorItem nextItem;

	public MoveAction(final boolean toRight, final ExpressionEditorDesktop editor) {
		super("Move to " + (toRight ? "right" : "left"), editor);
		if(toRight) {
			this.setImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_FORWARD"));
			this.setDisabledImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_FORWARD_DISABLED"));
		} else {
			this.setImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_BACK"));
			this.setDisabledImageDescriptor(getSharedImages().getImageDescriptor("IMG_TOOL_BACK_DISABLED"));
		}
		this.setToolTipText("Move the current selection to " + (toRight ? "right" : "left"));
		setItemData(null, null);
	}

	public void run() {
		try {
			boolean refresh = false;
			if(nextItem != null) {
				List<AbstractEditorItem> itemsToMove = new ArrayList<AbstractEditorItem>();
				Control[] ctrls = desktop.getContentComposite().getChildren();
				AbstractEditorItem singleSel = desktop.getSingleSelection();
				// If nextItem is the single selection, startIndex is -1 and only the selection is
				// moved. Example: controls A, B, S, C with nextItem B and selection S give
				// itemsToMove B, C.
				int startIndex = nextItem != singleSel ? ArrayUtils.indexOf(ctrls, nextItem) : -1;
				// The i >= 0 test also skips the loop when nextItem is not among the children,
				// since indexOf then returns -1.
				for(int i = startIndex; i >= 0 && i < ctrls.length; i++) {
					// The cast relies on every child of the content composite being an
					// AbstractEditorItem.
					AbstractEditorItem item = (AbstractEditorItem) ctrls[i];
					if(item == singleSel)
						continue;
					itemsToMove.add(item);
				}

				singleSel.moveToEnd();
				AbstractEditorItem.moveToEnd(itemsToMove);

				desktop.selectionChanged();
				refresh = true;
			} else if(blockToInvert != null && !blockToInvert.isEmpty()) {
				List<AbstractEditorItem> sel = desktop.getSelection();
				AbstractEditorItem.invert(sel, blockToInvert);
				refresh = true;
			}
			if(refresh) {
				desktop.removeInvalidItems();
				desktop.fireItemChanged(null);
			}
			this.actionDone();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, null, "com.cyderex.ide.ui");
		}
	}

	@Override
	public void setItem(AbstractExpressionItem item) {
		//nothing to do
	}

	/**
	 * Enabled when either mode has data; the constructor passes null for both, so the action
	 * starts disabled.
	 */
	public void setItemData(List<AbstractEditorItem> blockToInvert, AbstractEditorItem nextItem) {
		this.blockToInvert = blockToInvert;
		this.nextItem = nextItem;
		this.setEnabled((blockToInvert != null && !blockToInvert.isEmpty()) || nextItem != null);
	}

}
