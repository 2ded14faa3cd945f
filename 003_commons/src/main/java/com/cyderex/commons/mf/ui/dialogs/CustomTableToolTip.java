/*
 * Shows a custom tooltip popup over table cells. setToolTip attaches one instance to the table as
 * its listener. A hover builds a small shell whose label a ToolTipListener fills for the hovered
 * item and column. A key press, click, mouse move or the table's disposal closes that popup.
 * Clicking the label selects its item and fires Selection on the table, and leaving the label
 * closes it.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public final class CustomTableToolTip implements org.eclipse.swt.widgets.Listener {
	/**
	 * Returning false from fillToolTipLabel, or throwing, stops the popup from being shown;
	 * selectedColumn is null and columnIndex is -1 when the pointer is right of the last column.
	 */
	public static interface ToolTipListener {
		public boolean fillToolTipLabel(Label label, TableItem tableItem, TableColumn selectedColumn, int columnIndex);
	}
	/**
	 * Key under which the hovered TableItem is stored on the popup label, read back when the label
	 * is clicked.
	 */
	public static final String TABLE_ITEM_KEY = "_TABLEITEM";
	
	/**
	 * Popup shell and label for the tooltip currently open; both are reset to null when the
	 * table's own events close it.
	 */
	Shell tip = null;

	Label label = null;

	final Table table;
	final ToolTipListener toolTipListener;
	/**
	 * Default filler shows the item's first-column text; being a field initializer, it is assigned
	 * before the constructor body runs, so the constructor can fall back to it.
	 */
	final ToolTipListener DEFAULT_TOOLTIP_LISTENER = new ToolTipListener() {
		public boolean fillToolTipLabel(Label label, TableItem tableItem, TableColumn selectedColumn, int columnIndex) {
			label.setText(tableItem.getText());
			return true;
		}};
		
	public static final void setToolTip(Table table, ToolTipListener toolTipListener) {
		CustomTableToolTip tableListener = new CustomTableToolTip(table,toolTipListener);
			
		table.setToolTipText(""); //$NON-NLS-1$
		table.addListener(SWT.Dispose, tableListener);
		table.addListener(SWT.KeyDown, tableListener);
		table.addListener(SWT.MouseMove, tableListener);
		table.addListener(SWT.MouseHover, tableListener);
		table.addListener(SWT.MouseDown, tableListener);
	}

	
	private CustomTableToolTip(Table table, ToolTipListener toolTipListener)
	{
		this.table = table;
		this.toolTipListener = toolTipListener != null? toolTipListener : DEFAULT_TOOLTIP_LISTENER;
	}
	
	final Listener labelListener = new Listener() {
		public void handleEvent(org.eclipse.swt.widgets.Event event) {
			Label label = (Label) event.widget;
			Shell shell = label.getShell();
			switch (event.type) {
			case SWT.MouseDown:
				Event e = new Event();
				e.item = (TableItem) label.getData(TABLE_ITEM_KEY);
				// Assuming table is single select, set the selection as if
				// the mouse down event went through to the table
				table.setSelection(new TableItem[] { (TableItem) e.item });
				table.notifyListeners(SWT.Selection, e);
				shell.dispose();
				table.setFocus();
				break;
			case SWT.MouseExit:
				shell.dispose();
				break;
			}
		}
	};

	public void handleEvent(org.eclipse.swt.widgets.Event event) {
		switch (event.type) {
		case SWT.Dispose:
		case SWT.KeyDown:
		case SWT.MouseDown:
		case SWT.MouseMove: {
			if (tip == null) break;
			tip.dispose();
			tip = null;
			label = null;
			break;
		}
		case SWT.MouseHover: {
			Shell tableShell = table.getShell();
			TableItem item = table.getItem(new Point(event.x, event.y));
			int columnIndex = 0;
			int index = -1;
			TableColumn foundTableColumn = null;
			// Finds the hovered column by summing widths from the left edge: with widths 100 and
			// 80, x=150 falls in 100..180 and gives index 1, while x=100 matches the first column
			// because both bounds are inclusive.
			int x0 = 0, x1;
			for (TableColumn tableColumn: table.getColumns()) {
				x1 = x0+tableColumn.getWidth();
				if (event.x >= x0 && event.x <= x1) {
					index = columnIndex;
					foundTableColumn = tableColumn;
					break;
				}
				x0= x1;
				columnIndex++;
			}
				
			// The column search has already run, but no popup is created when the pointer is not
			// over a row.
			if (item == null) return;
			if (tip != null && !tip.isDisposed()) tip.dispose();
			tip = new Shell(tableShell, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
			final org.eclipse.swt.widgets.Display display = tableShell.getDisplay();
			tip.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			FillLayout layout = new FillLayout();
			layout.marginWidth = 2;
			tip.setLayout(layout);
			label = new Label(tip, SWT.NONE);
			label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
			label.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			
			
			try {
				if (!toolTipListener.fillToolTipLabel(label, item, foundTableColumn, index))
					break;
			} catch (Throwable e1) {
				Logs.logError(e1, MFUIPlugin.getDefault().getBundle());
				break;
			}
			label.setData(TABLE_ITEM_KEY, item);
			label.addListener(SWT.MouseExit, labelListener);
			label.addListener(SWT.MouseDown, labelListener);

			// The popup goes 18 pixels below the cursor, after pack sizes the shell to the filled
			// label.
			org.eclipse.swt.graphics.Point pt = display.getCursorLocation();
			pt = new org.eclipse.swt.graphics.Point(pt.x, pt.y + 18);
			tip.pack();
			tip.setLocation(pt);
			tip.setVisible(true);
		}
		}
	}
}
