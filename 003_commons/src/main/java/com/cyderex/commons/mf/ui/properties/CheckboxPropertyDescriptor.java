/*
 * Supplies a CheckboxCellEditor for the property and passes on the descriptor's validator if one
 * is set; everything else comes from PropertyDescriptor.
 */
package com.cyderex.commons.mf.ui.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Descriptor of a boolean property, edited with a check box cell editor.
 */
public final class CheckboxPropertyDescriptor extends PropertyDescriptor {

	public CheckboxPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		CellEditor editor = new CheckboxCellEditor(parent);
		// Skipped when no validator is set, leaving the editor without one.
		if (getValidator() != null) {
			editor.setValidator(getValidator());
		}
		return editor;
	}
}
