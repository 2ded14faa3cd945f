/*
 * Shows the tab labels as a column of composites and tracks one selected index. setElements
 * rebuilds the column from parallel id and label arrays and clears the selection. select recolours
 * every element, stores the index and, when asked, calls the listener set with
 * setSelectionListener. A mouse press on an element or on its label selects that element with
 * notification, looking up its current index at click time.
 */
package com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view;

import java.util.function.IntConsumer;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The list of tab labels on the left of the sheet; one element is selected at a time.
 */
public final class TabbedPropertyList extends Composite {

	/**
	 * The label of one tab.
	 */
	public final class ListElement extends Composite {

		private final String id;
		private final Label label;

		ListElement(String id, String text) {
			super(TabbedPropertyList.this, SWT.NO_FOCUS);
			this.id = id;
			GridLayoutFactory.fillDefaults().margins(6, 3).applyTo(this);
			label = new Label(this, SWT.NONE);
			label.setText(text);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(label);
			// The listener is added to both the label and the element, because a press on the
			// label is delivered to the label, not to its parent composite.
			label.addListener(SWT.MouseDown, event -> select(indexOf(this), true));
			addListener(SWT.MouseDown, event -> select(indexOf(this), true));
		}

		public String getId() {
			return id;
		}

		public String getText() {
			return label.getText();
		}

		void setSelected(boolean selected) {
			// Uses the system list-selection colours when selected and the plain widget colours
			// otherwise; both the element and its label get the background, so the whole row looks
			// selected.
			Color background = getDisplay().getSystemColor(
					selected ? SWT.COLOR_LIST_SELECTION : SWT.COLOR_WIDGET_BACKGROUND);
			Color foreground = getDisplay().getSystemColor(
					selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_WIDGET_FOREGROUND);
			setBackground(background);
			label.setBackground(background);
			label.setForeground(foreground);
		}
	}

	/**
	 * Empty rather than null, so setElements and select can loop over it before the first
	 * setElements call.
	 */
	private ListElement[] elements = new ListElement[0];
	/**
	 * -1 means nothing is selected.
	 */
	private int selectionIndex = -1;
	private IntConsumer selectionListener;

	public TabbedPropertyList(Composite parent) {
		super(parent, SWT.NO_FOCUS);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(this);
	}

	/**
	 * Sets what runs with the index of a tab the user (or {@code select(i, true)}) selects.
	 */
	public void setSelectionListener(IntConsumer selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Replaces the elements by one per tab; nothing is selected afterwards.
	 *
	 * @param ids the tab ids
	 * @param labels the tab labels, same length
	 */
	public void setElements(String[] ids, String[] labels) {
		// Old elements are disposed first, so their widgets leave the layout before the new ones
		// are added.
		for (ListElement element : elements) {
			element.dispose();
		}
		// The element count comes from ids, so labels must be at least as long as ids.
		elements = new ListElement[ids.length];
		for (int i = 0; i < ids.length; i++) {
			elements[i] = new ListElement(ids[i], labels[i]);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(elements[i]);
			elements[i].setSelected(false);
		}
		selectionIndex = -1;
		// Relays out all descendants so the new rows get sizes.
		layout(true, true);
	}

	/**
	 * @return the elements, one per tab (also the traversal order of the list)
	 */
	@Override
	public ListElement[] getTabList() {
		// Overrides the composite's traversal list with the elements; a copy, so callers cannot
		// reorder them.
		return elements.clone();
	}

	/**
	 * @return the element at the index, {@code null} out of range
	 */
	public Object getElementAt(int index) {
		return index >= 0 && index < elements.length ? elements[index] : null;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	/**
	 * Selects the element at the index (an index out of range clears the selection) and, if
	 * {@code notify}, tells the selection listener.
	 */
	public void select(int index, boolean notify) {
		// E.g. select(5) with three elements, or select(-3), clears the selection.
		if (index < 0 || index >= elements.length) {
			index = -1;
		}
		for (int i = 0; i < elements.length; i++) {
			elements[i].setSelected(i == index);
		}
		selectionIndex = index;
		// The listener is never told about a cleared selection, even when notify is true.
		if (notify && index >= 0 && selectionListener != null) {
			selectionListener.accept(index);
		}
	}

	/**
	 * Identity search; returns -1 for an element no longer in the array, which select then treats
	 * as clearing the selection.
	 */
	private int indexOf(ListElement element) {
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] == element) {
				return i;
			}
		}
		return -1;
	}
}
