/*
 * Property-sheet descriptor whose cell editor is a FolderCellEditor bound to the given project.
 * Each call creates a new editor and copies the descriptor's validator onto it when one is set.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.ui.viewers.FolderCellEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public final class FolderPropertyDescriptor extends PropertyDescriptor {
    private IProject project;

    public FolderPropertyDescriptor(Object id, String displayName, IProject project) {
        super(id, displayName);
        this.project = project;
    }

    public final CellEditor createPropertyEditor(Composite parent) {
        CellEditor editor = new FolderCellEditor(parent, project);
        if (getValidator() != null) {
            editor.setValidator(getValidator());
        }
        return editor;
    }
}
