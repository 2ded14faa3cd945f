/*
 * relocate is called with the editor to move; the tree item is fixed at construction and its
 * bounds are read again on each call.
 */
package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Places the floating shell of a tree cell editor over the text of the edited tree item: its
 * top left corner on the item's, one pixel out for the border, at least as wide and high as the
 * item.
 */
public final class TreeTextCellEditorLocator implements CellEditorLocator {

	private final TreeItem treeItem;

	public TreeTextCellEditorLocator(TreeItem treeItem) {
		this.treeItem = treeItem;
	}

	public void relocate(CellEditor cellEditor) {
		// The item may be gone by the time the editor moves; the shell then stays where it is.
		if (treeItem.isDisposed()) {
			return;
		}
		Shell shell = cellEditor.getControl().getShell();
		Rectangle item = treeItem.getBounds();
		// Item bounds are relative to the tree; toDisplay turns them into screen coordinates for
		// the shell.
		Point location = treeItem.getParent().toDisplay(item.x, item.y);
		Point size = shell.getSize();
		// Never shrinks the shell. Example: an item at (20,5), 80×18, in a tree at screen
		// (300,200) puts the shell at (319,204) and makes it at least 84×20.
		shell.setBounds(location.x - 1, location.y - 1, Math.max(size.x, item.width + 4),
				Math.max(size.y, item.height + 2));
	}
}
