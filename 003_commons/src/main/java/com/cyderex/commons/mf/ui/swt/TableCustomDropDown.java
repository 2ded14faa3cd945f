/*
 * The nested input copies the list it is given into an unmodifiable list, so later changes to the
 * caller's list do not reach the popup. The createContentViewer override casts the inherited input
 * back to that type. It then hands the input's elements, as an array, to a single-selection table
 * with an array content provider.
 */
package com.cyderex.commons.mf.ui.swt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A drop-down whose popup is a one-column table of the input's elements, in their order.
 */
public class TableCustomDropDown extends AbstractCustomDropDown {

	/** The elements of the table, fixed when made. */
	public static class TableCustomDropDownInput implements ICustomDropDownInput {
		private final List<Object> elements;

		public TableCustomDropDownInput(List<?> elements) {
			// A null list makes the ArrayList constructor throw; null elements are kept.
			this.elements = Collections.unmodifiableList(new ArrayList<Object>(elements));
		}

		public List<Object> getElements() {
			return elements;
		}

		public int size() {
			return elements.size();
		}

		public boolean isEmpty() {
			return elements.isEmpty();
		}
	}

	public TableCustomDropDown(Composite parent, int style, TableCustomDropDownInput input, Object initialSelection,
			int widthHint, int heightHint) {
		super(parent, style, input, initialSelection, widthHint, heightHint, DEFAULT_VISIBLE_ITEM_COUNT);
	}

	@Override
	protected StructuredViewer createContentViewer(Composite parent) {
		// One item can be selected at a time; FULL_SELECTION highlights the whole row.
		TableViewer viewer = new TableViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// The cast holds only when input is a TableCustomDropDownInput, the type this class's
		// constructor takes.
		viewer.setInput(((TableCustomDropDownInput) input).getElements().toArray());
		return viewer;
	}
}
