/*
 * Tree viewer for log rows whose content provider derives both the top-level elements and each
 * row's children from the table part's filtered children of a TRow. The viewer's input must
 * therefore itself be a TRow.
 */
package com.cyderex.ide.ui.viewers;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Tree table viewer showing the log events as a tree of rows.
 */
final class WRLogTreeTableViewer extends AbstractWRLogTreeTableViewer {

	public WRLogTreeTableViewer(Composite tablePanel) {
		super(tablePanel, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.MULTI);
	}

	@Override
	AbstractWRLogTreeTableContentProvider createContentProvider(
			WRLogTablePart wrLogTablePart) {
		return new ContentProvider(wrLogTablePart);
	}

	private static class ContentProvider extends
			AbstractWRLogTreeTableContentProvider implements
			ITreeContentProvider {

		public ContentProvider(WRLogTablePart logTablePart) {
			super(logTablePart);
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The top-level elements are the filtered children of the input row.
			return getChildren(inputElement);
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full filtered child array just to test whether it is empty.
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return getFilteredChildren((WRLogTablePart.TRow) parentElement);
		}

		@Override
		public Object getParent(Object element) {
			// Any element that is not a TRow fails this assertion.
			Assert.isTrue(element instanceof WRLogTablePart.TRow);
			return ((WRLogTablePart.TRow) element).getParent();
		}
	}
}
