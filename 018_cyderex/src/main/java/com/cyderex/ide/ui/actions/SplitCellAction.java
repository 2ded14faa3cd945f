/*
 * Splits a selected grid cell that spans more than one row or column, using a SplitCellCommand
 * executed on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.ui.grid.commands.SplitCellCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class SplitCellAction extends AbstractGridAction {

	public SplitCellAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
		if (element instanceof ICell) {
			// Both span directions are checked. A cell with spans 1 and 2 qualifies, while a 1 by
			// 1 cell cannot be split.
			if (LayoutHelper.getSpan((ICell) element, true) > 1
					|| LayoutHelper.getSpan((ICell) element, false) > 1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		SplitCellCommand cmd = new SplitCellCommand(
				(ICell) SelectionHelper.getModelElement(getSelection(), true));
		updateEditPartViewer(cmd);
		// The cast in the constructor call is safe only because calculateEnabled has already
		// checked that the selection is a cell.
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}

}
