/*
 * Builds the panel shown when a model cannot be opened because it was saved with a newer model
 * version. The selection handler reads the current and last supported version from the root model
 * of the graph editor's multi-editor. It lays out an error icon next to a Link that states both
 * versions. Link selections are sent to anchorPressed, and anything thrown there is logged instead
 * of escaping the SWT listener.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public final class UnsupportedModelVersionConverterExceptionHandler
        extends IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {
    public UnsupportedModelVersionConverterExceptionHandler(final String modelId) {
        super(modelId);
    }

    @Override
    @Nonnull
    public IMFSelectionHandler createSelectionHandler() {
        // A new anonymous handler is created per call, so each selection handler owns its own
        // panel contents.
        return new IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler() {
            @Override
            protected void fillContentPanel(@Nonnull final Composite contentPanel, @Nonnull final MFGraphEditor graphEditor, @Nonnull final IProject project) {
                final Composite panel = new Composite(contentPanel, SWT.NONE);
                panel.setFont(panel.getParent().getFont());
                GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
                // Two columns hold the icon and the message side by side, with 6 pixels between
                // them and no vertical spacing.
                GridLayoutFactory.swtDefaults().numColumns(2).spacing(6, 0).applyTo(panel);

                final Label iconLabel = new Label(panel, SWT.NONE);
                iconLabel.setImage(contentPanel.getDisplay().getSystemImage(SWT.ICON_ERROR));
                GridDataFactory.fillDefaults().grab(false, false).applyTo(iconLabel);

                final Link fLink = new Link(panel, SWT.NONE);

                final IMFRootElement rootElement = graphEditor.getMultiEditor().getInputModel();
                // Both values are read as attributes of the root element; whatever valueOf returns
                // for a missing attribute is concatenated into the text as is.
                final String version = rootElement.valueOf("@_currentVersion"); //$NON-NLS-1$
                final String lastVersion = rootElement.valueOf("@_lastVersion"); //$NON-NLS-1$

                fLink
                    .setText("This project has been saved with an unknown version of Acme Modeler (" + version + ").\n" //$NON-NLS-1$ //$NON-NLS-2$
                            + "The maximum supported version is " + lastVersion + "."); //$NON-NLS-1$ //$NON-NLS-2$
                fLink.setBackground(contentPanel.getBackground());
                GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fLink);
                // SWT fills event.text for a Link selection with the clicked anchor's text; the
                // catch takes Throwable so that even errors are logged and not rethrown into the
                // event loop.
                fLink.addListener(SWT.Selection, new Listener() {

                    @Override
                    public void handleEvent(final Event event) {
                        try {
                            anchorPressed(event.text);
                        } catch (final Throwable exception) {
                            Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
                        }
                    }
                });
            }

            private void anchorPressed(@Nonnull final String text) throws Throwable {
            }
        };
    }
}
