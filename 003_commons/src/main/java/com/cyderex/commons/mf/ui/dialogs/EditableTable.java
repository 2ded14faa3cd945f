/*
 * Abstract base for a JFace table whose rows are edited in place: subclasses supply the rows,
 * per-property editability, values, texts and images, and this class turns them into a cell
 * modifier, a label provider, keyboard-aware cell editors and an Add/Remove/Up/Down button panel
 * with drag-and-drop. The viewer input must be a List. Every structural change copies it into a
 * new list and an untouched old snapshot, passes both to setInputElements with an operation type,
 * then calls updateGUI. Cell navigation walks columns left to right, wrapping into the next row
 * through nextColumn and prevColumn, and calls editElement until an enabled editor becomes active.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFAbstractButtonCellEditor;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.swt.widgets.Widget;

/**
 * Many methods cast getViewer().getInput() to List and getColumnProperties() to String[], so
 * subclasses must set both that way, with one property per table column in column order.
 */
public abstract class EditableTable {

	/**
	 * Shared by every inner editor and both providers; the nested static classes read it directly
	 * through their editableTable reference.
	 */
	private final TableViewer viewer;

	/**
	 * ComboBoxCellEditor clone but without SelectionListener.
	 */
	public abstract class AbstractComboBoxCellEditor extends
			MFComboBoxCellEditor {

		@SuppressWarnings("unchecked")
		public AbstractComboBoxCellEditor(final Table table, String[] items,
				int style, boolean automaticShowDropDown) {
			super(table, items, style, automaticShowDropDown);
		}

		/*
		 * (non-Javadoc) Method declared on CellEditor.
		 */
		protected Control createControl(Composite parent) {
			// removeSelectionListener unhooks both Selection and DefaultSelection, so each
			// DefaultSelection listener the superclass installed is unwrapped from its
			// TypedListener and dropped. The array is copied into a list before the loop because
			// each removal changes the widget's listener table.
			final CCombo combo = (CCombo) super.createControl(parent);
			Listener[] listeners = combo.getListeners(SWT.DefaultSelection);
			if (listeners != null) {
				List<Listener> lis = new ArrayList<Listener>(Arrays
						.asList(listeners));
				for (Listener listener : lis) {
					TypedListener typedListener = (TypedListener) listener;
					SelectionListener selectionListener = (SelectionListener) typedListener
							.getEventListener();
					combo.removeSelectionListener(selectionListener);
				}
				return combo;
			}
			return combo;
		}

		/*
		 * (non-Javadoc) Method declared on CellEditor.
		 */
		protected Object doGetValue() {
			// Returns the selected item's index, or -1 when the combo has no selection.
			return new Integer(getComboBox().getSelectionIndex());
		}
	}

	public final class DefaultComboBoxCellEditor extends
			AbstractComboBoxCellEditor implements
			EditableTableTraverseListener.IDialogCellEditor {

		/**
		 * Default DefaultComboBoxCellEditor style
		 */
		@SuppressWarnings("unchecked")
		public DefaultComboBoxCellEditor(Table table, String[] items) {
			// Read-only combo that passes true for automaticShowDropDown.
			super(table, items, SWT.READ_ONLY, true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.CellEditor#createControl(org.eclipse.swt.widgets.Composite)
		 */
		protected Control createControl(Composite parent) {
			Control ctrl = super.createControl(parent);
			// The traverse listener lets keys move from this combo to neighbouring cells, within
			// the limits of the two can-move methods below.
			ctrl.addTraverseListener(new EditableTableTraverseListener(this,
					EditableTable.this));
			return ctrl;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.cyderex.commons.mf.ui.dialogs.EditableTableTraverseListener.IDialogCellEditor#canMoveWhenHorizontalArrowPressed()
		 */
		public boolean canMoveWhenHorizontalArrowPressed() {
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.cyderex.commons.mf.ui.dialogs.EditableTableTraverseListener.IDialogCellEditor#canMoveWhenVerticalArrowPressed()
		 */
		public boolean canMoveWhenVerticalArrowPressed() {
			// Up and Down never leave this editor for another cell.
			return false;
		}

	}

	public EditableTable(TableViewer viewer) {
		this.viewer = viewer;
	}

	public final TableViewer getViewer() {
		return viewer;
	}

	public abstract void updateGUI();

	public abstract void setInputElements(List newValues, List oldValues,
			EditableTableOperationType operationType);

	public enum EditableTableOperationType {
		OP_TYPE_ADD,
		OP_TYPE_REMOVE,
		OP_TYPE_REORDER;
	}

	public abstract Object createNewRowElement();

	public abstract boolean isDirectEditable(String property);

	public abstract void changed();

	public abstract Button createButton(Composite parent, String name);

	public abstract boolean canModify(Object element, String property);

	public abstract Object getValueToModify(Object element, String property);

	public abstract boolean modify(Object element, String property, Object value);

	public abstract Image getColumnImage(Object element, String property);

	public abstract String getColumnText(Object element, String property);

	public Color getForegroundColor(Object element, String property) {
		return null;
	}

	public Color getBackgroundColor(Object element, String property) {
		return null;
	}

	/**
	 * @param viewer the table viewer
	 * @return the single row element or null
	 */
	public final static Object getSingleRowElement(final TableViewer viewer) {
		// Returns null for an empty selection and for a selection of two or more rows.
		IStructuredSelection structuredSelection = (IStructuredSelection) viewer
				.getSelection();
		if (structuredSelection != null && structuredSelection.size() == 1)
			return structuredSelection.getFirstElement();
		return null;
	}

	/**
	 * @param rowElement
	 *            the row element
	 * @param next
	 *            if true next element in sequence, previous otherwise
	 * @param loop
	 *            true to turn around
	 * @return rowElement the next/previous row element
	 */
	public final static Object getNextRowElement(final TableViewer viewer,
			Object rowElement, boolean next, boolean loop) {
		// Works on the input list, not the table items. For example, with size 3 and the row at
		// index 2, moving next gives index 0 when loop is true and null when it is false. A row
		// missing from the input has index -1, so next yields the first row.
		List<?> input = (List<?>) viewer.getInput();
		List<?> inputElems = Collections.unmodifiableList(input);
		int size = inputElems.size();
		int startingRow = inputElems.indexOf(rowElement);
		int index = startingRow;
		if (next) {
			index++;
			if (index >= size)
				if (loop) {
					index = 0;
				} else
					return null;
		} else {
			index--;
			if (index < 0)
				if (loop) {
					index = size - 1;
				} else
					return null;
		}
		return inputElems.get(index);
	}

	@SuppressWarnings("unused")
	public final static int getIndexFor(
			final EditableTableTraverseListener.IDialogCellEditor dialogCellEditor,
			TableViewer viewer) {
		// Compares by identity against the viewer's editor array and returns -1 when the editor is
		// not installed in any column.
		int index = 0;
		for (CellEditor cellEditor : viewer.getCellEditors()) {
			if (cellEditor == dialogCellEditor)
				return index;
			index++;
		}
		return -1;
	}

	public final class NameCellEditor extends TextCellEditor implements
			EditableTableTraverseListener.IDialogCellEditor {

		public NameCellEditor(Composite parent) {
			super(parent);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.CellEditor#createControl(org.eclipse.swt.widgets.Composite)
		 */
		protected Control createControl(Composite parent) {
			Control ctrl = super.createControl(parent);
			ctrl.addTraverseListener(new EditableTableTraverseListener(this,
					EditableTable.this));
			return ctrl;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.cyderex.commons.mf.ui.dialogs.EditableTableTraverseListener.IDialogCellEditor#canMoveWhenHorizontalArrowPressed()
		 */
		public boolean canMoveWhenHorizontalArrowPressed() {
			// Left and Right stay inside the text so the caret can move; only vertical arrows jump
			// to another cell.
			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.cyderex.commons.mf.ui.dialogs.EditableTableTraverseListener.IDialogCellEditor#canMoveWhenVerticalArrowPressed()
		 */
		public boolean canMoveWhenVerticalArrowPressed() {
			return true;
		}

	}

	public abstract class AbstractButtonCellEditor extends
			MFAbstractButtonCellEditor implements
			EditableTableTraverseListener.IDialogCellEditor {

		/**
		 * Both flags are fixed at construction and returned by the final can-move methods.
		 */
		private final boolean canMoveWhenHorizontalArrowPressed;

		private final boolean canMoveWhenVerticalArrowPressed;

		public AbstractButtonCellEditor(Composite parent,
				boolean canMoveWhenHorizontalArrowPressed,
				boolean canMoveWhenVerticalArrowPressed) {
			super(parent);
			this.canMoveWhenHorizontalArrowPressed = canMoveWhenHorizontalArrowPressed;
			this.canMoveWhenVerticalArrowPressed = canMoveWhenVerticalArrowPressed;
		}

		/**
		 * @see org.eclipse.jface.viewers.CellEditor#getLayoutData()
		 */
		public LayoutData getLayoutData() {
			// Sizes the button to its column's width, right-aligned and not stretched. If the
			// editor is not in the viewer, getIndexFor gives -1, Table.getColumn throws, and the
			// catch returns a default LayoutData.
			LayoutData layoutData = new LayoutData();
			try {
				Table table = (Table) getControl().getParent();
				TableColumn tableColumn = table
						.getColumn(getIndexFor(AbstractButtonCellEditor.this,
								getViewer()));
				if (tableColumn != null) {
					layoutData.minimumWidth = tableColumn.getWidth();
					layoutData.horizontalAlignment = SWT.RIGHT;
					layoutData.grabHorizontal = false;
				}
			} catch (Throwable ignored) {
				// Ignore
			}
			return layoutData;
		}

		/**
		 * Return true to jump to previous/next edit cell, with horizontal
		 * arrow. Return false to remain in the same edit cell
		 * 
		 * @see com.cyderex.commons.mf.ui.dialogs.EditableTableTraverseListener.IDialogCellEditor#canMoveWhenHorizontalArrowPressed()
		 */
		public final boolean canMoveWhenHorizontalArrowPressed() {
			return canMoveWhenHorizontalArrowPressed;
		}

		/**
		 * Return true to jump to previous/next edit cell, with vertical arrow.
		 * Return false to remain in the same edit cell
		 * 
		 * @see com.cyderex.commons.mf.ui.dialogs.EditableTableTraverseListener.IDialogCellEditor#canMoveWhenVerticalArrowPressed()
		 */
		public final boolean canMoveWhenVerticalArrowPressed() {
			return canMoveWhenVerticalArrowPressed;
		}

	}

	public abstract class AbstractActionButtonCellEditor extends
			AbstractButtonCellEditor {

		/**
		 * The viewer passed to the constructor, used in place of the outer table's viewer for
		 * selection, label lookup and refocusing.
		 */
		private final TableViewer viewer;

		/**
		 * A null image is filled from the label provider the first time it is requested; after
		 * that the computed image is kept.
		 */
		private Image imageEnabled;

		private Image imageDisabled;

		/**
		 * Guards against re-entry: computeButtonImage asks the label provider for this column's
		 * image, and EditableTableLabelProvider calls back into getButtonImage for action-button
		 * columns.
		 */
		private boolean computingImage;

		/**
		 * @param viewer
		 */
		public AbstractActionButtonCellEditor(TableViewer viewer) {
			this(viewer, (Image) null);
		}

		/**
		 * @param viewer
		 * @param image
		 */
		public AbstractActionButtonCellEditor(TableViewer viewer, Image image) {
			this(viewer, image, image);
		}

		/**
		 * @param viewer
		 * @param imageEnabled
		 * @param imageDisabled
		 */
		public AbstractActionButtonCellEditor(TableViewer viewer,
				Image imageEnabled, Image imageDisabled) {
			// The button lives on the table itself and lets both horizontal and vertical arrows
			// move to other cells.
			super(viewer.getTable(), true, true);
			this.imageEnabled = imageEnabled;
			this.imageDisabled = imageDisabled;
			this.viewer = viewer;
			doSetValue(null);
		}

		/**
		 * Writes the result back, so enabled and disabled images are each computed once and then
		 * reused.
		 */
		private final Image getButtonImage(Object element, boolean enabled) {
			if (enabled) {
				imageEnabled = computeButtonImage(element, imageEnabled,
						enabled);
				return imageEnabled;
			}
			imageDisabled = computeButtonImage(element, imageDisabled, enabled);
			return imageDisabled;
		}

		/**
		 * Override this method to change button's image.
		 * 
		 * @param element
		 * @param candidatedImage
		 * @param enabled
		 * @return
		 */
		protected Image computeButtonImage(final Object element,
				final Image candidatedImage, final boolean enabled) {
			// Trace with a null candidate and this class's label provider: the provider calls
			// getButtonImage, the nested computeButtonImage hits the guard and returns null, so
			// the provider yields null and this call falls back to MFImages.BLANK. The finally
			// block also runs on that guarded early return, so the flag is cleared when the nested
			// call exits.
			try {
				if (computingImage)
					return null;
				computingImage = true;
				Image image = candidatedImage;
				if (image == null) {
					Object rowElement = getSingleRowElement(viewer);
					ITableLabelProvider tableLabelProvider = (ITableLabelProvider) viewer
							.getLabelProvider();
					image = tableLabelProvider.getColumnImage(rowElement,
							getIndexFor(this, viewer));
					if (image == null)
						image = MFImages.BLANK.get();
				}
				return image;
			} finally {
				computingImage = false;
			}
		}

		protected final Control createControl(Composite parent) {
			final Button btn = (Button) super.createControl(parent);
			// Draws the button by hand. For a 40x20 button it fills 50x30 with the background
			// colour, draws a dashed 38x18 border from the origin, and paints the image stored
			// under BTN_IMG_PROPERTY at the top-left corner.
			btn.addPaintListener(new PaintListener() {

				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					if (btn == null || btn.isDisposed())
						return;
					Point size = btn.getSize();
					Rectangle rect = new Rectangle(0, 0, size.x + 10,
							size.y + 10);
					gc.setBackground(btn.getBackground());
					gc.setForeground(btn.getBackground());
					gc.fillRectangle(rect);
					rect = new Rectangle(rect.x, rect.y, size.x - 2,
							size.y - 2);
					gc.setForeground(btn.getForeground());
					gc.setLineDash(new int[] { 2, 2 });
					gc.drawRectangle(rect);
					Image image = (Image) btn
							.getData(EditableTableLabelProvider.BTN_IMG_PROPERTY);
					if (image != null) {
						gc.drawImage(image, rect.x, rect.y);
					}
				}
			});
			// Keyboard traversal out of the button follows the two flags passed at construction.
			btn.addTraverseListener(new EditableTableTraverseListener(this,
					EditableTable.this));
			return btn;
		}

		protected final void buttonPressedByMouse() {
			// Mouse presses use the same path as any other press.
			buttonPressed();
		}
		
		protected final void buttonPressed() {
			// Nothing happens unless exactly one row is selected.
			Object rowElement = getSingleRowElement(viewer);
			if (rowElement == null)
				return;
			// Refreshes the image the paint listener draws before the value is edited.
			getButton().setData(EditableTableLabelProvider.BTN_IMG_PROPERTY,
					computeButtonImage(rowElement, imageEnabled, true));
			Object oldValue = getOldValue(rowElement);
			doSetValue(oldValue);
			Object newValue = getNewValue(oldValue);
			// A null result or an unchanged value skips validation, so the editor keeps the old
			// value. An invalid value sets an error message with the new value as placeholder {0},
			// and the editor keeps the old value.
			if (newValue != null && !ObjectUtils.equals(oldValue, newValue)) {
				boolean newValidState = isCorrect(newValue);
				if (newValidState) {
					markDirty();
					doSetValue(newValue);
				} else {
					setErrorMessage(MessageFormat.format(getErrorMessage(),
							new Object[] { newValue.toString() }));
				}
			}
			fireButtonPressedFinished();
			
			// Focus returns to the table and the row is reselected and revealed after the press
			// completes.
			viewer.getTable().setFocus();			
			viewer.setSelection(new StructuredSelection(rowElement), true);
		}

		/**
		 * Not depends on external focus listener
		 * 
		 * @see org.eclipse.jface.viewers.CellEditor#dependsOnExternalFocusListener()
		 */
		protected final boolean dependsOnExternalFocusListener() {
			// Combined with the empty focusLost below, losing focus neither applies the value nor
			// deactivates the editor, as CellEditor's default focusLost would.
			return false;
		}

		/**
		 * @see org.eclipse.jface.viewers.CellEditor#focusLost()
		 */
		protected final void focusLost() {
			// do nothing
		}

		/**
		 * @param element
		 * @return the current value for the row element
		 */
		protected abstract Object getOldValue(Object element);

		/**
		 * @param oldValue
		 * @return the new value, or null to leave the value unchanged
		 */
		protected abstract Object getNewValue(Object oldValue);

	}

	public final boolean editFirstColumnOrNextPossible(int firstColumn) {
		// Starts at the given column of the single selected row, moving forward, wrapping, and
		// trying the starting cell itself. It does nothing and returns false when no single row is
		// selected.
		return editPossibleColumn(new Pair<Integer, Object>(firstColumn,
				getSingleRowElement(getViewer())), true, true, true);
	}

	/**
	 * @param pair
	 *            starting column and row element
	 * @param next
	 *            true to move forward, false to move backward
	 * @param loop
	 *            true to turn around at the table boundary
	 * @param urgent
	 *            true to try editing the starting cell too, false to start
	 *            from the following one
	 * @return true if the search stopped at the table boundary without
	 *         looping, false otherwise
	 */
	public final boolean editPossibleColumn(Pair<Integer, Object> pair,
			boolean next, boolean loop, boolean urgent) {
		// When urgent is false the starting cell is skipped. Otherwise each visited cell whose
		// property is direct-editable is passed to editElement, and the search stops with false
		// once an active editor with an enabled control is found. Trace with 3 columns, start
		// (1,row0), next, no loop: it visits (2,row0), then (0,row1) and onward, and the wrap back
		// to (0,row0) meets column <= 1 and row <= 0, so it returns true without trying that cell.
		CellEditor[] cellEditors = getViewer().getCellEditors();
		if (cellEditors == null)
			return false;
		if (pair == null)
			return false;
		final int column = pair.first;
		final Object firstRowElement = pair.second;
		int newColumn = column;
		Object rowElement = firstRowElement;
		if (rowElement == null)
			return false;
		List<?> inputElems2 = (List<?>) getViewer().getInput();
		List<?> inputElems = Collections.unmodifiableList(inputElems2);
		int startingRow = inputElems.indexOf(firstRowElement);
		while (true) {
			if (urgent && isDirectEditable(retrieveColumnProperty(getViewer(),
					newColumn))) {
				getViewer().editElement(rowElement, newColumn);
				if (getViewer().isCellEditorActive()) {
					CellEditor cellEditor = getViewer().getCellEditors()[newColumn];
					Control ctrl = cellEditor == null ? null : cellEditor
							.getControl();
					if (ctrl != null && ctrl.isEnabled())
						return false;
				}
				// else proceed
			}
			// Only the very first cell can be skipped; every later one is tried.
			urgent = true;
			pair = next ? nextColumn(newColumn, rowElement) : prevColumn(
					newColumn, rowElement);
			newColumn = pair.first;
			rowElement = pair.second;
			if (!loop) {
				// Without looping, reaching or passing the starting position in the direction of
				// travel counts as hitting the table boundary.
				int newRow = inputElems.indexOf(rowElement);
				if (next) {
					if (newColumn <= column && newRow <= startingRow)
						return true;
				} else {
					if (newColumn >= column && newRow >= startingRow)
						return true;
				}
			}
			// A full circle with looping on (or no boundary stop) returns false so the while loop
			// cannot run forever.
			if (newColumn == column && rowElement == firstRowElement)
				return false; // loop
		}
	}

	public final Pair<Integer, Object> nextColumn(int column,
			Object rowElement) {
		Table table = getViewer().getTable();
		int columnCount = table.getColumnCount();
		// Always wraps rows, whatever the caller wants, so boundary handling is left to
		// editPossibleColumn. Example: with 3 columns, column 2 on the last row gives (0, first
		// row).
		int newColumn = column + 1;
		if (newColumn >= columnCount) {
			newColumn = 0;
			List<?> elements = (List<?>) getViewer().getInput();
			int row = elements.indexOf(rowElement);
			row++;
			if (row >= elements.size())
				row = 0;
			rowElement = elements.get(row);
		}
		return new Pair<Integer, Object>(newColumn, rowElement);
	}

	public final Pair<Integer, Object> prevColumn(int column,
			Object rowElement) {
		Table table = getViewer().getTable();
		int columnCount = table.getColumnCount();
		// Mirror of nextColumn. With 3 columns, column 0 on the first row gives (2, last row).
		int newColumn = column - 1;
		if (newColumn < 0) {
			newColumn = columnCount - 1;
			List<?> elements = (List<?>) getViewer().getInput();
			int row = elements.indexOf(rowElement);
			row--;
			if (row < 0)
				row = elements.size() - 1;
			rowElement = elements.get(row);
		}
		return new Pair<Integer, Object>(newColumn, rowElement);
	}

	@SuppressWarnings("unchecked")
	public final void addRow(boolean inserting) {
		try {
			// The last selected row is the anchor for inserting.
			List<Object> selectedElements = getSelectedRowElementList(getViewer());
			Object selRowElement = selectedElements == null
					|| selectedElements.isEmpty() ? null : selectedElements
					.get(selectedElements.size() - 1);
			List input = (List) getViewer().getInput();
			// newElems is edited; oldElems stays as the before-image for setInputElements.
			List newElems = new ArrayList(input);
			List oldElems = new ArrayList(newElems);

			Object rowElement = createNewRowElement();
			// A null from createNewRowElement cancels the add and reselects the previous anchor.
			if (rowElement == null) {
				getViewer().setSelection(
						new StructuredSelection(selRowElement), true);
				return;
			}

			if (inserting && selRowElement != null) {
				// Inserts directly after the anchor: with [A,B,C] and anchor B, index 2 gives
				// [A,B,X,C]. Without an anchor, or when not inserting, the row is appended.
				int index = newElems.indexOf(selRowElement) + 1;
				newElems.add(index, rowElement);
			} else {
				newElems.add(rowElement);
			}
			setInputElements(newElems, oldElems,
					EditableTableOperationType.OP_TYPE_ADD);
			getViewer().setSelection(new StructuredSelection(rowElement), true);
			// default cell editor activation
			editFirstColumnOrNextPossible(0);
		} finally {
			// Runs on every exit, including the cancel path and exceptions.
			updateGUI();
		}
	}

	public final void removeRows() {
		try {
			List<Object> selectedElements = getSelectedRowElementList(getViewer());
			// This list is a fresh copy from getSelectedRowElementList, so sorting it below does
			// not touch the viewer's selection.
			if (selectedElements.isEmpty())
				return;
			List<?> input = (List<?>) getViewer().getInput();
			final List<?> inputElems = Collections.unmodifiableList(input);
			List oldElems = new ArrayList(inputElems);
			// Sorts selected rows from the bottom of the input to the top by negating the index
			// difference.
			Collections.sort(selectedElements, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					int index1 = inputElems.indexOf(o1);
					int index2 = inputElems.indexOf(o2);
					return -(index1 - index2);
				}
			});

			Object newRowElement = null;
			// Picks the row to select after removal: the nearest unselected row above a selected
			// one, trying the lowest selection first. With [A,B,C,D] and B,C selected: C's
			// predecessor B is selected, B's predecessor A is not, so A is chosen. If a selected
			// row is first, the search stops with null.
			for (Iterator<Object> iterator = selectedElements.iterator(); newRowElement == null
					&& iterator.hasNext();) {
				Object rowElement = iterator.next();
				int index = inputElems.indexOf(rowElement) - 1;
				if (index < 0)
					break;
				newRowElement = inputElems.get(index);
				if (selectedElements.contains(newRowElement))
					newRowElement = null;
			}
			List newElems = new ArrayList(inputElems);
			// removeAll matches by equals, so any row equal to a selected one is removed as well.
			newElems.removeAll(selectedElements);
			setInputElements(newElems, oldElems,
					EditableTableOperationType.OP_TYPE_REMOVE);
			// Falls back to the first remaining row; when the table is now empty nothing is
			// selected.
			if (newRowElement == null && !newElems.isEmpty())
				newRowElement = newElems.get(0);
			if (newRowElement != null) {
				getViewer().getTable().setFocus();
				getViewer().setSelection(
						new StructuredSelection(newRowElement), true);
			}
		} finally {
			updateGUI();
		}
	}

	public final List<Object> getSelectedRowElementList(TableViewer viewer) {
		IStructuredSelection structuredSelection = (IStructuredSelection) viewer
				.getSelection();
		// Always returns a new, modifiable list, empty when nothing is selected.
		List<Object> res = new ArrayList<Object>();
		if (structuredSelection != null) {
			for (Object selected : structuredSelection.toArray()) {
				res.add(selected);
			}
		}
		return res;
	}

	public Button[] fillButtonPanel(Composite buttonComposite) {
		GridData gd = null;
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);

		// All four buttons start disabled, and no code in this class enables them, so enabling is
		// left to updateGUI.
		Button addButton = createButton(buttonComposite, "&Add");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		addButton.setLayoutData(gd);
		addButton.setEnabled(false);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// Add always appends; only a direct call to addRow(true) inserts after the
					// selection.
					addRow(false);
				} catch (Throwable ex) {
					Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
				}
			}
		});

		Button removeButton = createButton(buttonComposite, " Remove ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		removeButton.setLayoutData(gd);
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					removeRows();
				} catch (Throwable ex) {
					Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
				}
			}
		});

		// A blank 15-pixel label spaces the move buttons apart from Add and Remove.
		Label separator = new Label(buttonComposite, SWT.NONE);
		GridData separatorGridData = new GridData(GridData.FILL_HORIZONTAL);
		separatorGridData.heightHint = 15;
		separator.setLayoutData(separatorGridData);
		separator.setBackground(separator.getParent().getBackground());

		Button upButton = createButton(buttonComposite, "Up");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		upButton.setLayoutData(gd);
		upButton.setEnabled(false);

		Button downButton = createButton(buttonComposite, "Down");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		downButton.setLayoutData(gd);
		downButton.setEnabled(false);

		// Scans from the top and swaps each selected row with the one above it. With [A,B,C] and
		// B,C selected: B swaps with A giving [B,A,C], then C swaps with A giving [B,C,A]. The row
		// at index 0 never moves up.
		DialogUtils.LoopFire.addListener(upButton, new DialogUtils.LoopFire() {
			@SuppressWarnings("unchecked")
			public void run() {
				List elems = (List) getViewer().getInput();
				List newElems = new ArrayList(elems);
				List oldElems = new ArrayList(newElems);
				Set selection = new HashSet(((IStructuredSelection) getViewer()
						.getSelection()).toList());
				// The table's item count is used as the list length, so it must match the input
				// size.
				for (int i = 1, n = getViewer().getTable().getItemCount(); i < n; i++) {
					Object elem = newElems.get(i);
					if (selection.contains(elem)) {
						Object other = newElems.get(i - 1);
						newElems.set(i - 1, elem);
						newElems.set(i, other);
					}
				}
				setInputElements(newElems, oldElems,
						EditableTableOperationType.OP_TYPE_REORDER);
				updateGUI();
			}
		});

		// Mirror of Up, scanning from the bottom: index n-i-1 is swapped with n-i. With [A,B,C]
		// and A,B selected: B swaps with C giving [A,C,B], then A swaps with C giving [C,A,B].
		DialogUtils.LoopFire.addListener(downButton, new DialogUtils.LoopFire() {
			@SuppressWarnings("unchecked")
			public void run() {
				List elems = (List) getViewer().getInput();
				List newElems = new ArrayList(elems);
				List oldElems = new ArrayList(newElems);
				Set selection = new HashSet(((IStructuredSelection) getViewer()
						.getSelection()).toList());
				for (int i = 1, n = getViewer().getTable().getItemCount(); i < n; i++) {
					Object elem = newElems.get(n - i - 1);
					if (selection.contains(elem)) {
						Object other = newElems.get(n - i);
						newElems.set(n - i, elem);
						newElems.set(n - i - 1, other);
					}
				}
				setInputElements(newElems, oldElems,
						EditableTableOperationType.OP_TYPE_REORDER);
				updateGUI();
			}
		});

		// After the manager's default move-drop handling, changed() and updateGUI run.
		StructuredViewerDNDManager.addDNDListener(getViewer(), DND.DROP_MOVE,
				new StructuredViewerDNDManager.DefaultListener() {
					@Override
					public void drop(Widget targetWidget, ISelection selection,
							StructuredViewer viewer) {
						super.drop(targetWidget, selection, viewer);
						changed();
						updateGUI();
					}
				});
		// updateGUI is re-run on every selection change, so whatever it derives from the selection
		// stays current.
		getViewer().addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						updateGUI();
					}
				});
		// Scrolling deactivates every cell editor, so no editor stays open while rows scroll
		// beneath it. Null slots in the array throw inside the try and are skipped.
		getViewer().getTable().getVerticalBar().addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						CellEditor[] cellEditors = getViewer()
								.getCellEditors();
						if (cellEditors == null)
							return;
						for (CellEditor cellEditor : cellEditors) {
							try {
								cellEditor.deactivate();
							} catch (Throwable ex) {
								// Ignore
							}
						}
					}
				});

		return new Button[] { addButton, removeButton, upButton, downButton };
	}

	public final ICellModifier createTableCellModifier() {
		// Shares this table with the modifier, which forwards each call to the abstract methods
		// above.
		return new EditableTableCellModifier(this);
	}

	public final ITableLabelProvider createTableLabelProvider() {
		return new EditableTableLabelProvider(this);
	}

	// ********************************************************//
	// EditableTableCellModifier
	// ********************************************************//

	static final class EditableTableCellModifier implements ICellModifier {

		private final EditableTable editableTable;

		public EditableTableCellModifier(EditableTable editableTable) {
			this.editableTable = editableTable;
		}

		/**
		 * Any failure is logged and reported as not editable, so the cell editor is not opened.
		 */
		public final boolean canModify(Object element, String property) {
			try {
				return editableTable.canModify(element, property);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				return false;
			}
		}

		public final Object getValue(Object element, String property) {
			try {
				// On failure the editor receives an empty string instead of the value.
				return editableTable.getValueToModify(element, property);
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
				return "";
			}
		}

		public final void modify(Object element, String property, Object value) {
			try {
				// JFace hands modify the TableItem rather than the row, so the row is taken from
				// its data before being passed to the subclass.
				TableItem tableItem = (TableItem) element;
				element = tableItem.getData();
				boolean modified = editableTable.modify(element, property, value);
				// Only a change the subclass reports refreshes that single row and runs updateGUI.
				if (modified) {
					editableTable.getViewer().refresh(element);
					editableTable.updateGUI();
				}
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
		}

	}

	// ********************************************************//
	// EditableTableLabelProvider
	// ********************************************************//

	private static final class EditableTableLabelProvider extends
			LabelProvider implements ITableLabelProvider {

		/**
		 * Widget data key on the button: set by getColumnImage and buttonPressed, read by the
		 * paint listener in AbstractActionButtonCellEditor.
		 */
		static final String BTN_IMG_PROPERTY = "$BTN_IMG_PROPERTY$";

		private final EditableTable editableTable;

		public EditableTableLabelProvider(EditableTable editableTable) {
			this.editableTable = editableTable;
		}

		/**
		 * For columns edited by an action button, the image follows canModify for the enabled or
		 * disabled state, and it is both stored on the button for painting and returned as the
		 * cell image. Other columns delegate to the subclass.
		 */
		public Image getColumnImage(Object element, int ci) {
			String property = retrieveColumnProperty(editableTable.viewer, ci);
			boolean enabled = editableTable.canModify(element, property);
			CellEditor[] editors = editableTable.viewer.getCellEditors();
			CellEditor cellEditor = editors[ci];
			if (cellEditor instanceof AbstractActionButtonCellEditor) {
				AbstractActionButtonCellEditor btnCellEditor = (AbstractActionButtonCellEditor) cellEditor;
				Image btnImg = btnCellEditor.getButtonImage(element, enabled);
				btnCellEditor.getButton().setData(BTN_IMG_PROPERTY, btnImg);
				return btnImg;
			}
			return editableTable.getColumnImage(element, property);
		}

		@SuppressWarnings("unchecked")
		public String getColumnText(Object element, int ci) {
			String property = retrieveColumnProperty(editableTable.viewer, ci);
			try {
				List list = (List) editableTable.getViewer().getInput();
				int rowIndex = list.indexOf(element);
				TableItem tableItem = editableTable.getViewer().getTable().getItem(rowIndex);
				Color foregroundColor = editableTable.getForegroundColor(element, property);
				Color backgroundColor = editableTable.getBackgroundColor(element, property);
				if (foregroundColor != null) {
					tableItem.setForeground(ci, foregroundColor);
				}
				if (backgroundColor != null) {
					tableItem.setBackground(ci, backgroundColor);
				}
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			return editableTable.getColumnText(element, property);
		}

	}

	/**
	 * returns property name for a column
	 * 
	 * @param viewer the viewer
	 * @param ci column index
	 * @return property name
	 */
	private final static String retrieveColumnProperty(final TableViewer viewer,
			int ci) {
		// Index ci must lie within the property array; a column without a matching entry throws.
		String[] columnProperties = (String[]) viewer.getColumnProperties();
		return columnProperties[ci];
	}

}
