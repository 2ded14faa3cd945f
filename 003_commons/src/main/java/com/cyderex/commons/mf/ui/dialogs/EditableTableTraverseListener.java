package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.startup.commons.Pair;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;

/**
 * The listener to be attached to the cell editors of the table viewer. <br>
 * Basically it moves the editor one cell on the right or on the left when
 * right or left arrows are pressed.
 *
 */
public class EditableTableTraverseListener implements TraverseListener {

	/**
	 * Decides whether the arrow keys move the editor, per editor.
	 */
	private final IDialogCellEditor dialogCellEditor;
	
	private final EditableTable editableTable;
	
	private final TableViewer viewer;

	public static interface IDialogCellEditor {

		/**
		 * Check if the editors are allowed to move when you press horizontal arrows<br>
		 * left ({@link SWT#ARROW_LEFT}) and right ({@link SWT#ARROW_RIGHT}).
		 *
		 * @return true to allow the selected editor to move<br>
		 *         false to disable this behavior
		 */
		public boolean canMoveWhenHorizontalArrowPressed();

		/**
		 * Check if the editors are allowed to move when you press vertical arrows<br> 
		 * up ({@link SWT#ARROW_UP}) and down ({@link SWT#ARROW_DOWN}).
		 *
		 * @return true to allow the selected editor to move<br>
		 *         false to disable this behavior
		 */
		public boolean canMoveWhenVerticalArrowPressed();
	}

	public EditableTableTraverseListener(IDialogCellEditor dialogCellEditor,
			EditableTable editableTable) {
		super();
		this.editableTable = editableTable;
		// Checked before getViewer is called; the table's viewer must already exist when the
		// listener is built.
		Assert.isNotNull(editableTable);
		this.viewer = editableTable.getViewer();
		Assert.isNotNull(viewer);
		Assert.isNotNull(dialogCellEditor);
		this.dialogCellEditor = dialogCellEditor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.TraverseListener#keyTraversed(org.eclipse.swt.events.TraverseEvent)
	 */
	public void keyTraversed(TraverseEvent e) {
		// Tab and Shift+Tab always move the editor. Arrow keys move it only when the editor allows
		// it.
		Object rowElement = EditableTable.getSingleRowElement(viewer);
		switch (e.detail) {
		case SWT.TRAVERSE_TAB_PREVIOUS:
			editPrevCell(rowElement);
			// Setting detail to TRAVERSE_NONE cancels the traversal, so focus does not leave the
			// table.
			e.detail = SWT.TRAVERSE_NONE;
			return;
		case SWT.TRAVERSE_TAB_NEXT:
			editNextCell(rowElement);
			e.detail = SWT.TRAVERSE_NONE;
			return;
		}

		if (dialogCellEditor.canMoveWhenHorizontalArrowPressed()) {
			switch (e.keyCode) {
			case SWT.ARROW_RIGHT:
				editNextCell(rowElement);
				e.detail = SWT.TRAVERSE_NONE;
				return;
			case SWT.ARROW_LEFT:
				editPrevCell(rowElement);
				e.detail = SWT.TRAVERSE_NONE;
				return;
			}
		}

		if (dialogCellEditor.canMoveWhenVerticalArrowPressed()) {
			Object newObject = null;
			switch (e.keyCode) {
			case SWT.ARROW_DOWN:
				newObject = EditableTable.getNextRowElement(viewer, rowElement, true, false);
				// There is no row below, so Down on the last row adds a new row.
				if (newObject == null) {
					addRow(false);
				} else {
					viewer.setSelection(new StructuredSelection(newObject), true);
					editFirstColumnOrNextPossible(EditableTable.getIndexFor(dialogCellEditor, viewer));
				}
				e.detail = SWT.TRAVERSE_NONE;
				return;
			case SWT.ARROW_UP:
				newObject = EditableTable.getNextRowElement(viewer, rowElement, false, true);
				// Up on the first row does nothing but still consumes the key.
				if (newObject != null) {
					viewer.setSelection(new StructuredSelection(newObject), true);
					editFirstColumnOrNextPossible(EditableTable.getIndexFor(dialogCellEditor, viewer));
				}
				e.detail = SWT.TRAVERSE_NONE;
				return;
			}
		}
	}

	private void editNextCell(Object rowElement) {
		boolean changedRow = editPossibleColumn(new Pair<Integer, Object>(
				EditableTable.getIndexFor(dialogCellEditor, viewer), rowElement), true, false, false);
		// When moving forward reports a row change, a new row is added, the same as Down on the
		// last row.
		if(changedRow) {
			addRow(false);
		}
	}

	private void editPrevCell(Object rowElement) {
		// Only the backward move passes acceptLoop and runNow as true.
		editPossibleColumn(prevColumn(EditableTable.getIndexFor(dialogCellEditor, viewer),
				rowElement), false, true, true);
	}

	private void editFirstColumnOrNextPossible(final int column) {
		 editableTable.editFirstColumnOrNextPossible(column);
	}

	private boolean editPossibleColumn(Pair<Integer, Object> pair, boolean nextFlag,
			boolean acceptLoop, boolean runNow) {
		return editableTable.editPossibleColumn(pair, nextFlag, acceptLoop, runNow);
	}

	private Pair<Integer, Object> prevColumn(int column, Object rowElement) {
		return editableTable.prevColumn(column, rowElement);
	}

	private void addRow(final boolean inserting) {
		editableTable.addRow(inserting);
	}
}
