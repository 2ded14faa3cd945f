/*
 * Property-sheet descriptor whose cell editor is a FileCellEditor bound to the given project and
 * filter. createPropertyEditor builds a new editor on each call and copies the descriptor's
 * validator onto it when one is set.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.ui.viewers.FileCellEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public final class FilePropertyDescriptor extends PropertyDescriptor {
    private IProject project;
    private IFilter filter;

    public FilePropertyDescriptor(Object id, String displayName, IProject project, IFilter filter) {
        super(id, displayName);
        this.project = project;
        this.filter = filter;
    }

    public final CellEditor createPropertyEditor(Composite parent) {
        CellEditor editor = new FileCellEditor(parent, project, filter);
        if (getValidator() != null) {
            editor.setValidator(getValidator());
        }
        return editor;
    }
}
