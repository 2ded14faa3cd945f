/*
 * Shows a multi-column list selection dialog with one header per column, where any column can be
 * sorted by its label text. The public constructor sets up headers, column count and one
 * comparator per column. Rows are drawn by a TableLabelProvider, which maps each row and column to
 * an object and renders it through WebMLElementLabelProvider. The deprecated setters only forward
 * to the parent class.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class ListSelectionAdvancedDialog extends ListSelectionDialog {
	public ListSelectionAdvancedDialog(final Shell parent,
			final List elems, final boolean singleSelection, String[] headers) {
		// Double-click is enabled exactly when single selection is, with no extra buttons and -1
		// as the default button.
		this(parent, elems, singleSelection, singleSelection, null, -1, headers);
	}

	protected ListSelectionAdvancedDialog(final Shell parent,
			final List elems, final boolean singleSelection,
			boolean enableDoubleClick, Pair<Integer, String>[] btns,
			int defaultBtn, String[] headers) {
		super(parent, elems, singleSelection, enableDoubleClick, btns,
				defaultBtn);
		// A null or empty header array becomes the single header "Unknown", so there is at least
		// one column and one comparator.
		if (headers == null || headers.length == 0) {
			headers = new String[] { "Unknown" };
		}
		setColumnHeaders(headers);
		int columns = headers.length;
		setColumnCount(columns);
		// Comparator i sorts by column i.
		ViewerComparator[] comparators = new ViewerComparator[columns];
		for (int i = 0; i < comparators.length; i++) {
			comparators[i] = new TableViewerComparator(i);
		}
		setComparators(comparators);
	}

	public void setTableLabelProvider(final TableLabelProvider tableLabelProvider) {
		setLabelProvider(tableLabelProvider);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Use {@link #setTableLabelProvider(TableLabelProvider)} instead.
	 */
	@Deprecated
	public void setLabelProvider(final IBaseLabelProvider labelProvider) {
		super.setLabelProvider(labelProvider);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Use {@link #ListSelectionAdvancedDialog(Shell, List, boolean, String[])}
	 * instead.
	 */
	@Deprecated
	public void setColumnHeaders(final String[] headers) {
		super.setColumnHeaders(headers);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Use
	 * {@link #ListSelectionAdvancedDialog(Shell, List, boolean, String[])}
	 * instead.
	 */
	@Deprecated
	public void setColumnCount(final int colCount) {
		super.setColumnCount(colCount);
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public void setComparators(final ViewerComparator[] comparators) {
		super.setComparators(comparators);
	}

	private static class TableViewerComparator extends ViewerComparator {
		private int c;

		public TableViewerComparator(int c) {
			this.c = c;
		}

		public int compare(Viewer viewer, Object e1, Object e2) {
			return compare(viewer, e1, e2, c);
		}

		/**
		 * Compares the column's label text case-insensitively, with null read as "". On a tie in
		 * any column other than 0, it compares column 0 instead: "abc" and "ABC" in column 2 tie,
		 * so column 0 decides. The viewer's label provider must be an ITableLabelProvider, or the
		 * cast fails.
		 */
		private static final int compare(Viewer viewer, Object e1,
				Object e2, int c) {
			int baseColumn = 0;
			ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer)
					.getLabelProvider();
			String text1 = labelProvider.getColumnText(e1, c);
			String text2 = labelProvider.getColumnText(e2, c);
			int result = String.CASE_INSENSITIVE_ORDER.compare(StringUtils.defaultString(text1), StringUtils.defaultString(text2));
			if (result == 0 && c != baseColumn)
				return compare(viewer, e1, e2, baseColumn);

			return result;
		}

	};

	/**
	 * Subclasses give the object for each cell. A null object gives null text and no image.
	 */
	public static abstract class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		/**
		 * Plain text is column 0's text, which is also the column that breaks ties when sorting.
		 */
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		protected abstract Object getObjectForColumn(Object element,
				int columnIndex);

		public String getColumnText(Object element, int columnIndex) {
			Object obj = getObjectForColumn(element, columnIndex);
			if (obj != null) {
				return WebMLElementLabelProvider.INSTANCE.getText(obj);
			}
			return null;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			Object obj = getObjectForColumn(element, columnIndex);
			if (obj != null) {
				return WebMLElementLabelProvider.INSTANCE.getImage(obj);
			}
			return null;
		}
	}
}
