/*
 * Splits a merged cell by clearing its rowspan and colspan attributes. The old values are kept so
 * undo can restore them and redo can clear them again.
 */
package com.cyderex.ide.ui.grid.commands;

import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.model.ICell;

public final class SplitCellCommand extends AbstractMFCommand {

	private ICell		cell;

	private String	oldColSpan, oldRowSpan;

	public SplitCellCommand(ICell cell) {
		super(cell);
		this.setLabel("Split Cell");
		this.cell = cell;
	}

	@Override
	public final void execute() {
		// A value is saved only for a span other than 1. When the saved value is null, execute,
		// undo and redo all leave that attribute alone.
		if (LayoutHelper.getSpan(cell, true) != 1) {
			oldRowSpan = cell.valueOf("@rowspan");
		}
		if (LayoutHelper.getSpan(cell, false) != 1) {
			oldColSpan = cell.valueOf("@colspan");
		}
		if (oldRowSpan != null)
			this.setAttribute(cell, "rowspan", null);
		if (oldColSpan != null)
			this.setAttribute(cell, "colspan", null);
		this.endOperationSession();
		this.select(cell);
	}

	@Override
	public final void undo() {
		if (oldRowSpan != null)
			this.setAttribute(cell, "rowspan", oldRowSpan);
		if (oldColSpan != null)
			this.setAttribute(cell, "colspan", oldColSpan);
		this.endOperationSession();
		this.select(cell);
	}

	@Override
	public final void redo() {
		// Redo uses the values saved by execute instead of reading the cell again.
		if (oldRowSpan != null)
			this.setAttribute(cell, "rowspan", null);
		if (oldColSpan != null)
			this.setAttribute(cell, "colspan", null);
		this.endOperationSession();
		this.select(cell);
	}

}
