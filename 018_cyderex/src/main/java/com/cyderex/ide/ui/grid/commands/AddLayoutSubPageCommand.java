/*
 * Inserts a sub-page reference under a parent, before a given sibling, and fills it with a
 * starting grid of two rows of two cells each, all in one operation session. Undo deletes only the
 * sub-page element and redo reattaches that same instance. The grid, its rows and its cells are
 * built only in execute, beneath the sub-page.
 */
package com.cyderex.ide.ui.grid.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddLayoutSubPageCommand extends AbstractMFCommand {

	private IMFElement	parent, nextSibling;

	private ISubPage			newLayoutSubPage;

	private String				pageId;

	public AddLayoutSubPageCommand(IMFElement parent, IMFElement nextSibling,
			String pageId) {
		super(parent);
		this.parent = parent;
		this.nextSibling = nextSibling;
		this.pageId = pageId;
	}

	@Override
	public final void execute() {
		newLayoutSubPage = (ISubPage) this.createElement(ISubPage.class,
				getModelId());
		this.setAttribute(newLayoutSubPage, "pageId", pageId);
		// The sub-page is attached before its grid is built, so the grid, rows and cells are added
		// into an element that is already in the model.
		this.addChild(newLayoutSubPage, parent, nextSibling);
		// new sub-page starts with a 2x2 grid
		IGrid grid = (IGrid) createElement(IGrid.class, this.getModelId());
		this.addChild(grid, newLayoutSubPage, null);
		for (int i = 0; i < 2; i++) {
			IRow row = (IRow) createElement(IRow.class, this.getModelId());
			this.addChild(row, grid, null);
			for (int j = 0; j < 2; j++) {
				this.addChild(createElement(ICell.class, this.getModelId()), row, null);
			}
		}
		this.endOperationSession();
		this.setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newLayoutSubPage));
		this.select(newLayoutSubPage);
	}

	@Override
	public final void undo() {
		this.delete(newLayoutSubPage);
		this.endOperationSession();
		this.select(parent);
	}

	@Override
	public final void redo() {
		this.addChild(newLayoutSubPage, parent, nextSibling);
		this.endOperationSession();
		this.select(newLayoutSubPage);
	}

}
