/*
 * Shows an informational panel for a project whose type cannot be modeled. The selection handler
 * reads the wrExceptionMessage attribute from the root model of the graph editor's multi-editor
 * and shows it in a plain Label beside an information icon. A static check compares the class's
 * runtime name with a fixed literal and reports any mismatch when the class is initialized.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class UnsupportedProjectTypeExceptionHandler
        extends IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {
    public UnsupportedProjectTypeExceptionHandler(final String modelId) {
        super(modelId);
    }

    @Override
    @Nonnull
    public IMFSelectionHandler createSelectionHandler() {
        return new IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler() {
            private MFMultiEditor multiEditor;

            @Override
            protected void fillContentPanel(@Nonnull final Composite contentPanel, @Nonnull final MFGraphEditor graphEditor, @Nonnull final IProject project) {
                this.multiEditor = graphEditor.getMultiEditor();
                final IMFRootElement rootElement = multiEditor.getInputModel();
                // The message is an attribute of the root model; the panel shows whatever valueOf
                // returns for it.
                final String message = rootElement.valueOf("@wrExceptionMessage");

                final Composite panel = new Composite(contentPanel, SWT.NONE);
                panel.setFont(panel.getParent().getFont());
                GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
                GridLayoutFactory.swtDefaults().numColumns(2).spacing(6, 0).applyTo(panel);

                final Label iconLabel = new Label(panel, SWT.NONE);
                // An information icon is used here instead of an error icon, and a Label instead
                // of a Link, so the message has no clickable anchors.
                iconLabel.setImage(contentPanel.getDisplay().getSystemImage(SWT.ICON_INFORMATION));
                GridDataFactory.fillDefaults().grab(false, false).applyTo(iconLabel);

                final Label msgLabel = new Label(panel, SWT.NONE);
                msgLabel.setText(message);
                GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(msgLabel);
            }
        };
    }

    static {
        // Runs once when the class is initialized. If the runtime class name differs from this
        // literal, for example after a move or rename, it prints and logs an exception whose
        // message starts with "Align" and opens an error dialog on the active shell.
        if (!UnsupportedProjectTypeExceptionHandler.class.getName().equals("com.cyderex.commons.mf.ui.editors.UnsupportedProjectTypeExceptionHandler")) {
            final Exception exc = new Exception("Align " + UnsupportedProjectTypeExceptionHandler.class.getName());
            exc.printStackTrace();
            Logs.logError(exc, null);

            MessageDialog.openError(Workbenches.getActiveShell(), "Devel error!", exc.getLocalizedMessage());
        }
    }

}
