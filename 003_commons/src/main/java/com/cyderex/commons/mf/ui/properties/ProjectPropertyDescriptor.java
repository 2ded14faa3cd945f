/*
 * Property descriptor whose cell editor is a ProjectCellEditor; a validator set on the descriptor
 * is copied onto each new editor, otherwise none is set.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.ui.viewers.ProjectCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public final class ProjectPropertyDescriptor extends PropertyDescriptor {

	public ProjectPropertyDescriptor(Object id, String displayName) {
		super(id, displayName);
	}

	public final CellEditor createPropertyEditor(Composite parent) {
		CellEditor editor = new ProjectCellEditor(parent);
		if (getValidator() != null) {
			editor.setValidator(getValidator());
		}
		return editor;
	}
}
