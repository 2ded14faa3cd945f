/*
 * Wires an up button and a down button to a TreeViewer so that the single selected tree item can
 * be moved among its siblings. The actual model change is left to the subclass's
 * moveBeforeSibling. applyTo registers three listeners. One on the viewer re-evaluates which
 * buttons are enabled whenever the selection changes. One on each button finds the selected item
 * among its parent's children and asks moveBeforeSibling to place it before another sibling, or
 * passes null. After every selection change and every move, refreshButtons reads the tree
 * selection again to set the buttons' enabled state.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Utility class attaching a listener to a specified Swt {@link Button}.
 */
public abstract class TreeViewerUpDownButtonHandler {
	
	/**
	 * Implements to specify how to move an element within the tree model.
	 */
	protected abstract void moveBeforeSibling(Object element, @Nullable Object beforeSibling);
	
	/**
	 * All three arguments must be non-null. checkNotNull throws NullPointerException before any
	 * listener is added, so a failed call leaves the viewer and buttons untouched.
	 */
	public final void applyTo(final TreeViewer treeViewer, final Button upButton, final Button downButton) {
		Preconditions.checkNotNull(treeViewer);
		Preconditions.checkNotNull(upButton);
		Preconditions.checkNotNull(downButton);

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@SuppressWarnings("synthetic-access")
			public synchronized void selectionChanged(SelectionChangedEvent event) {
				refreshButtons(treeViewer, upButton, downButton);
			}
		});
		
		upButton.addSelectionListener(new SelectionListener() {
			@SuppressWarnings("synthetic-access")
			public synchronized void widgetSelected(SelectionEvent e) {
				TreeItem[] selItems = treeViewer.getTree().getSelection();
				// Only a single selected item that has a parent item is moved. Top-level items and
				// empty or multiple selections fall through with no effect.
				if (selItems.length == 1) {
					TreeItem selItem = selItems[0];
					TreeItem parentItem = selItem.getParentItem();
					if (parentItem!=null) {
						TreeItem[] childItems = parentItem.getItems();
						int index = Arrays.asList(childItems).indexOf(selItem);
						// Moving up places the item before its predecessor: with children [a, b,
						// c] and b selected, index 1 gives moveBeforeSibling(b, a). At index 0 the
						// call gets null instead, and what null means is up to the subclass.
						if (index>0) {
							final TreeItem prevItem = childItems[index-1];
							moveBeforeSibling(selItem.getData(), prevItem.getData());
							refreshButtons(treeViewer, upButton, downButton);
						} else {
							moveBeforeSibling(selItem.getData(), null);
							refreshButtons(treeViewer, upButton, downButton);
						}	
					}
				}
			}
			
			public synchronized void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		
		downButton.addSelectionListener(new SelectionListener() {
			@SuppressWarnings("synthetic-access")
			public synchronized void widgetSelected(SelectionEvent e) {
				TreeItem[] selItems = treeViewer.getTree().getSelection();
				if (selItems.length == 1) {
					TreeItem selItem = selItems[0];
					TreeItem parentItem = selItem.getParentItem();
					if (parentItem!=null) {
						TreeItem[] childItems = parentItem.getItems();
						int index = Arrays.asList(childItems).indexOf(selItem);
						// Placing the item before the sibling two positions ahead moves it down by
						// one. With [a, b, c, d] and b at index 1, b goes before d and ends at
						// index 2. At index 2 or 3 there is no such sibling, so null is passed.
						if (index<childItems.length-2) {
							final TreeItem nextItem = childItems[index+2];
							moveBeforeSibling(selItem.getData(), nextItem.getData());
							refreshButtons(treeViewer, upButton, downButton);
						} else {
							moveBeforeSibling(selItem.getData(), null);
							refreshButtons(treeViewer, upButton, downButton);
						}	
					}
				}
			}
			
			public synchronized void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}
	
	/**
	 * Enables up unless the item is first, and down unless it is last. For example, with three
	 * siblings and index 2, only up is enabled. A multiple or empty selection, a top-level item,
	 * or an only child disables both buttons.
	 */
	private void refreshButtons(TreeViewer treeViewer, Button upButton, Button downButton) {
		TreeItem[] selItems = treeViewer.getTree().getSelection();
		if (selItems.length==1) {
			TreeItem selItem = selItems[0];
			TreeItem parentItem = selItem.getParentItem();
			if (parentItem!=null) {
				TreeItem[] childItems = parentItem.getItems();
				if (childItems.length>1) {
					int index = Arrays.asList(childItems).indexOf(selItem);
					upButton.setEnabled(index>0);
					downButton.setEnabled(index<childItems.length-1);
					return;
				}
			}
		} 
		upButton.setEnabled(false);
		downButton.setEnabled(false);
	}
	
}
