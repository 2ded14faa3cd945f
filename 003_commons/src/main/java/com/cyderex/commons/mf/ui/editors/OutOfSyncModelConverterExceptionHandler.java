/*
 * Builds model-converter exceptions that record a message in the model's root element, and shows
 * that message with a "Refresh" link in the editor's content panel. createModelConverterException
 * pairs the message with a _ModelFiller, which writes it into a root attribute. _SelectionHandler
 * later reads the same attribute back from the multi-editor's input model and lays out an error
 * icon beside the link. Clicking the link posts work to the display thread. That work opens a
 * progress dialog, refreshes the project from disk and reopens the matching editor, discarding any
 * unsaved changes. Every failure on the click path is logged rather than thrown back to the
 * caller.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.MFProgressMonitorDialog;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Class to handle MF exceptions when doing model migration
 * causing a model to be out of sync. Editor should be refreshed
**/
@SuppressWarnings("unused")
public final class OutOfSyncModelConverterExceptionHandler
        extends IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {
    
    /**
     * Creates a new instance with the given model id.
     * @param modelId a model id
     */
    public OutOfSyncModelConverterExceptionHandler(final String modelId) {
        super(modelId);
    }
    
    /*-------------------------------------------------------------------------------------------*
     *                                                                                           *
     *                            public instance methods - overrides                            *
     *                                                                                           *
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IMFSelectionHandler createSelectionHandler() {
        // A new handler is made on each call because each one keeps its own link and editor. Its
        // fillContentPanel also checks that the link is still unset, so one instance can fill a
        // panel only once.
        return new _SelectionHandler();
    }
    
    /*-------------------------------------------------------------------------------------------*
     *                                                                                           *
     *                                public static utility methods                              *
     *                                                                                           *
     *-------------------------------------------------------------------------------------------*/

    /**
     * Factory method to create a new exception to store in the model.
     * @param exceptionMessage an exception message
     * @param project the project
     * @return the new exception to store in the model
     */
    public static final IMFModelConverter.ModelConverterException createModelConverterException(
            final String exceptionMessage, final IProject project) {
        // Passes this class's name as a string, together with the filler that will write the
        // message into the root element; the last argument is left null.
        return new IMFModelConverter.ModelConverterException(exceptionMessage, project,
                new _ModelFiller(exceptionMessage), OutOfSyncModelConverterExceptionHandler.class.getName(), null);
    }
    
    /*-------------------------------------------------------------------------------------------*
     *                                                                                           *
     *                                nested classes - privates                                  *
     *                                                                                           *
     *-------------------------------------------------------------------------------------------*/
    
    private static final class _ModelFiller implements IMFModelConverter.ModelConverterException.IModelFiller {
        
        /**
         * The writer (fill) and the reader (fillContentPanel, which queries it as "@" plus this
         * name) must use the same name, or the panel shows no stored message.
         */
        private static final String MESSAGE_ATTRIBUTE_NAME = "wrExceptionMessage";
        
        private final String message;
        
        private _ModelFiller(final String exceptionMessage) {
            super();
            // A null message becomes an empty string, so fill never writes a null attribute value.
            this.message = Strings.nullToEmpty(exceptionMessage);
        }

        /*----------------------------------------------------------------------------------*
         *                                                                                  *
         *                       ModelConverterException.IModelFiller                       *
         *                                                                                  *
         *----------------------------------------------------------------------------------*/

        @Override
        public void fill(@Nonnull final IMFRootElement rootElement) {
            ((MFElement) rootElement).setAttribute(MESSAGE_ATTRIBUTE_NAME, this.message);
        }
    }
    
    /*-------------------------------------------------------------------------------------------*
     *                                                                                           *
     *                                    nested classes                                         *
     *                                                                                           *
     *-------------------------------------------------------------------------------------------*/
    
    private final class _SelectionHandler
            extends IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler {
        
        /*
         * Constants.
         */
        
        private String ANCHOR_TEXT_1 = "Refresh";
        
        /*
         * Variables.
         */
        
        private Link fLink;
        /**
         * Set in fillContentPanel and read later by the refresh runnable, so anchorPressed depends
         * on fillContentPanel having run first on this instance.
         */
        MFMultiEditor multiEditor;

        /*----------------------------------------------------------------------------------*
         *                                                                                  *
         *                              IMFSelectionHandler                                 *
         *                                                                                  *
         *----------------------------------------------------------------------------------*/
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected void fillContentPanel(
                final Composite contentPanel, final MFGraphEditor graphEditor, final IProject project) {
            
            // Kept for the refresh runnable, which asks this editor for its model file and
            // compares each open editor against it by identity.
            this.multiEditor = graphEditor.getMultiEditor();
            
            final IMFRootElement rootElement = this.multiEditor.getInputModel();
            // The "@" prefix selects the attribute that _ModelFiller.fill wrote on the same root
            // element.
            final String message = rootElement.valueOf("@" + _ModelFiller.MESSAGE_ATTRIBUTE_NAME);
            
            /*
             * Creates the main composite.
             */

            final Composite panel = new Composite(contentPanel, SWT.NONE);
            // Takes the parent's font so the message matches the surrounding text.
            panel.setFont(
                    panel.getParent().getFont());
            // Fills and grabs space in both directions, so the panel takes the whole cell of the
            // content panel's grid.
            GridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .span(1, 1)
                .applyTo(panel);
            // Two columns, with the error icon on the left and the link on the right; 6 pixels of
            // horizontal spacing and none vertically.
            GridLayoutFactory.swtDefaults()
                .numColumns(2)
                .spacing(6, 0)
                .applyTo(panel);
                
            /*
             * Creates the image.
             */

            final Label iconLabel = new Label(panel, SWT.NONE);
            // The system error image belongs to the display, so it is not disposed here.
            iconLabel.setImage(
                    contentPanel.getDisplay().getSystemImage(SWT.ICON_ERROR));
            // The icon keeps its natural size and takes no extra space, leaving the spare width to
            // the link.
            GridDataFactory.fillDefaults()
                .grab(false, false)
                .applyTo(iconLabel);
            
            /*
             * Creates the link.
             */
            
            Preconditions.checkState(this.fLink == null);
            
            // Because of the state check above, a second call on the same handler throws
            // IllegalStateException instead of adding a second link.
            this.fLink = new Link(panel, SWT.NONE);
            // The message sits on its own line and only the anchor text is clickable. For example,
            // "Model changed" becomes "Model changed\n<a>Refresh</a>". The anchor has no href, so
            // SWT reports the anchor text itself in the selection event, and anchorPressed
            // compares that against ANCHOR_TEXT_1.
            this.fLink.setText(String.format("%s\n<a>%s</a>",
                    message, this.ANCHOR_TEXT_1));
            // Uses the content panel's background so the link shows no differently coloured block.
            this.fLink.setBackground(
                    contentPanel.getBackground());
            // The link fills the remaining width and is centred vertically beside the icon.
            GridDataFactory.swtDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .applyTo(this.fLink);
            
            this.fLink.addListener(SWT.Selection, new Listener() {
                
                /*
                 * MF_CHECK_STYLE__OFF - Suppress the check to avoid the (e is the accepted name for 
                 * the event):
                 *  -  "Hides a field" errors
                 */

                /**
                 * {@inheritDoc}
                 */
                @Override
                @SuppressWarnings("hiding")
                public void handleEvent(final Event e) {
                    try {
                        // Any failure, including the IllegalStateException for unknown anchor
                        // text, is logged to the plugin's bundle and not thrown back into the SWT
                        // event loop.
                        _SelectionHandler.this.anchorPressed(e.text, project);
                    } catch (Throwable throwable) {
                        Logs.logError(throwable, throwable.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
                    }
                }
                
                /* MF_CHECK_STYLE__ON */
                
            });
        }
        
        final void anchorPressed(final String anchorText, final IProject project) throws Throwable {            
            // Only the Refresh anchor is accepted. The work is posted with asyncExec, so the
            // dialog opens after the current selection event has returned.
            if (this.ANCHOR_TEXT_1.equals(anchorText)) {
                Displays.getDisplay().asyncExec(new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        try {
                            // Runs the refresh under a progress dialog whose parent is the active
                            // workbench shell.
                            new MFProgressMonitorDialog(Workbenches.getActiveShell())
                                .run(
                                    true,
                                    true,
                                    new IRunnableWithProgress() {
                                        /**
                                         * {@inheritDoc}
                                         * MF_CHECK_STYLE__OFF - to avoid 
                                         * "Arranging the access modifiers".
                                         */
                                        public void run(final IProgressMonitor monitor) 
                                                throws InvocationTargetException, InterruptedException {               
                                            try {
                                                // The model file must exist and belong to the same
                                                // project that is refreshed; if not, the state check
                                                // throws and the error is only logged.
                                                final IFile file = _SelectionHandler.this.multiEditor.getModelFile();
                                                Preconditions.checkState(file != null && project.equals(file.getProject()));
                                                // Refreshes the whole project tree from the file
                                                // system and reports progress to the dialog's
                                                // monitor, so the reopened editor reads the current
                                                // file contents.
                                                project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                                                for (final IEditorReference editorRef : Editors.getEditors()) {
                                                    // getEditor(false) does not restore editors that are
                                                    // not yet instantiated and returns null for them, so
                                                    // only an already-open instance that is this same
                                                    // multi-editor matches.
                                                    if (editorRef.getEditor(false) == _SelectionHandler.this.multiEditor) {
                                                        //
                                                        // reopen the editor
                                                        //
                                                        Editors.reopenDiscardingChanges(editorRef, new FileEditorInput(file));
                                                        // Stops at the first match, so at most one editor is
                                                        // reopened.
                                                        break;
                                                    }
                                                }
                                            } catch (Throwable e) {
                                                // Errors are logged here rather than wrapped in
                                                // InvocationTargetException, so the dialog finishes
                                                // normally even when the refresh fails.
                                                Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                                            }
                                        }
                                        /* MF_CHECK_STYLE__ON */
                                    }
                                );
                        } catch (Throwable e) {
                            // Catches failures in opening or running the dialog itself; these are
                            // logged too.
                            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                        }
                    }

                });
            } else {
                // Any other anchor text is rejected; the Link listener catches and logs this
                // exception.
                throw new IllegalStateException("Unexpected text " + anchorText);
            }
        }
    }
}
