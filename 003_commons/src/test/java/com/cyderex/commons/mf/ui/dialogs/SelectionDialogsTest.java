/*
 * Builds SWT widgets on a fresh shell per test, disposed after each test. One test reads
 * DynamicListSelectionDialog's preview right after its area is built. The other checks which
 * column index CustomTableToolTip passes to its callback for a hover in a table placed at x 100.
 */
package com.cyderex.commons.mf.ui.dialogs;

import static org.junit.Assert.*;

import java.util.*;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Test;

/**
 * Dialog helpers (run with SWT under Xvfb): the list dialog's preview holds the initial values from
 * the start, and the table tool tip finds the hovered column of a table that is not at x zero.
 */
public class SelectionDialogsTest {

	private final Shell shell = new Shell(Display.getDefault());

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void thePreviewHoldsTheInitialValuesBeforeAnyEdit() {
		DynamicListSelectionDialog dialog = new DynamicListSelectionDialog(shell, Arrays.asList("a", "b"));
		dialog.setLabelProvider(new LabelProvider());
		// Only the dialog area is built, on the test shell, without opening the dialog.
		dialog.createDialogArea(shell);
		// A duplicate check on the preview must see the values already in the list.
		assertEquals(Arrays.asList("a", "b"), dialog.getPreviewResult());
	}

	@Test
	public void theToolTipGetsTheHoveredColumnOfAnIndentedTable() {
		Table table = new Table(shell, SWT.BORDER);
		// The table starts at x 100, so table and shell coordinates differ by 100 pixels.
		table.setBounds(100, 0, 200, 100);
		new TableColumn(table, SWT.NONE).setWidth(80);
		new TableColumn(table, SWT.NONE).setWidth(80);
		new TableItem(table, SWT.NONE).setText(new String[] { "id", "integer" });
		shell.setSize(400, 200);
		shell.open();
		List<Integer> hovered = new ArrayList<>();
		CustomTableToolTip.setToolTip(table, (label, item, column, index) -> {
			hovered.add(index);
			return false;
		});

		Event hover = new Event();
		Rectangle cell = table.getItem(0).getBounds(0);
		hover.x = cell.x + 10;
		// The hover point lies 10 pixels inside the first cell of row 0 in the table's own
		// coordinates, so the callback must receive index 0.
		hover.y = cell.y + 2;
		table.notifyListeners(SWT.MouseHover, hover);
		assertEquals(Collections.singletonList(0), hovered);
	}
}
