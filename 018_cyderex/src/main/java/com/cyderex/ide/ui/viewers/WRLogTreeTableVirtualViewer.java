/*
 * Backs the log tree table with an SWT virtual tree whose rows are created only when they are
 * shown. For each visible row the viewer calls updateElement, which takes the parent's filtered
 * children, hands the row at that index to the viewer and then fixes that row's child count.
 * updateChildCount compares the count against the filtered children and calls setChildCount only
 * when it differs. Timing lines go to standard error when WRLogTablePart.DEBUG is set.
 */
package com.cyderex.ide.ui.viewers;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

final class WRLogTreeTableVirtualViewer extends AbstractWRLogTreeTableViewer {

	public WRLogTreeTableVirtualViewer(Composite tablePanel) {
		// SWT.VIRTUAL makes the tree call back into the lazy content provider below instead of
		// creating every item up front.
		super(tablePanel, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER);
	}

	@Override
	AbstractWRLogTreeTableContentProvider createContentProvider(WRLogTablePart wrLogTablePart) {
		return new ContentProvider(wrLogTablePart);
	}
	/**
	 * Lazy content provider: tree items are filled in on demand by the virtual tree.
	 */
	static class ContentProvider extends AbstractWRLogTreeTableContentProvider implements ILazyTreeContentProvider {
		public ContentProvider(WRLogTablePart logTablePart) {

			super(logTablePart);
		}
				
		public Object getParent(Object element) {
			Assert.isTrue(element instanceof WRLogTablePart.TRow);
			return ((WRLogTablePart.TRow)element).getParent();
		}
		
		public void updateElement(Object parent, int index) {
			Object element = null;
			long t=System.currentTimeMillis();
			try {
				Assert.isTrue(parent instanceof WRLogTablePart.TRow);
				// The index refers to the filtered view, so this must be the same filtering that
				// updateChildCount uses, or rows and counts would disagree.
				WRLogTablePart.TRow[] children = getFilteredChildren((WRLogTablePart.TRow) parent);
				element = children[index];
				
				getLogTablePart().getTreeViewer().replace(parent, index, element);
			}finally {
				if(WRLogTablePart.DEBUG){
					long t2=System.currentTimeMillis();
					System.err.println("    updateElement in "+(t2-t));
					t=t2;
				}
			}
			
			// A null entry in the children array leaves the slot empty and skips the child-count
			// step.
			if(element==null){
				return;
			}				
			// -1 marks an unknown count when the row has no TreeItem yet; since an array length is
			// never negative, updateChildCount then always calls setChildCount.
			int tit =-1;
			Widget w = getLogTablePart().getTreeViewer().getWidget(element);
			if (w instanceof TreeItem)
				tit = ((TreeItem)w).getItemCount();
			updateChildCount(element, tit);
		}
		
		public void updateChildCount(Object element, int currentChildCount) {
			Assert.isTrue(element instanceof WRLogTablePart.TRow);
			WRLogTablePart.TRow[] children = getFilteredChildren((WRLogTablePart.TRow) element);
			int newCt = children.length;
			// An equal count returns here and avoids a setChildCount call on every refresh; for
			// example, a row already showing 3 children with 3 filtered children.
			if(currentChildCount == newCt)
				return;
			long t=System.currentTimeMillis();
			try{
				getLogTablePart().getTreeViewer().setChildCount(element, newCt);
			}finally {
				if(WRLogTablePart.DEBUG){
					long t2=System.currentTimeMillis();
					System.err.println("    updateChildCount in "+(t2-t));
					t=t2;
				}
			}
		}
	}
}
