/*
 * Reports a project whose nature is not enabled by the current configuration.
 * createModelConverterException builds a ModelConverterException that carries this handler's class
 * name and a filler; the filler writes the message into the root model as the wrExceptionMessage
 * attribute. The selection handler later reads that same attribute back and shows it in a Link
 * next to an error icon. supportProjectNature decides whether a project's nature is allowed by
 * checking the configuration option that matches the first recognised nature.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFModelConverter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;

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

public final class UnsupportedProjectNatureExceptionHandler
        extends IModelConverterExceptionHandler.AbstractModelConverterExceptionHandler {
    public UnsupportedProjectNatureExceptionHandler(final String modelId) {
        super(modelId);
    }

    @Override
    @Nonnull
    public IMFSelectionHandler createSelectionHandler() {
        return new IModelConverterExceptionHandler.DefaultSelectionHandlerForExceptionHandler() {
            private Link fLink;
            private MFMultiEditor multiEditor;

            @Override
            protected void fillContentPanel(@Nonnull final Composite contentPanel, @Nonnull final MFGraphEditor graphEditor, @Nonnull final IProject project) {
                this.multiEditor = graphEditor.getMultiEditor();
                final IMFRootElement rootElement = multiEditor.getInputModel();
                // This is the message written by _ModelFiller under MESSAGE_ATTRIBUTE_NAME; the
                // attribute name must stay in step with that constant.
                final String message = rootElement.valueOf("@wrExceptionMessage");

                final Composite panel = new Composite(contentPanel, SWT.NONE);
                panel.setFont(panel.getParent().getFont());
                GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(panel);
                GridLayoutFactory.swtDefaults().numColumns(2).spacing(6, 0).applyTo(panel);

                final Label iconLabel = new Label(panel, SWT.NONE);
                iconLabel.setImage(contentPanel.getDisplay().getSystemImage(SWT.ICON_ERROR));
                GridDataFactory.fillDefaults().grab(false, false).applyTo(iconLabel);

                // fillContentPanel may run only once per handler instance; a second call finds
                // fLink already set and throws IllegalStateException.
                Preconditions.checkState(this.fLink == null);
                this.fLink = new Link(panel, SWT.NONE);
                this.fLink.setText(message);
                this.fLink.setBackground(contentPanel.getBackground());
                GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(this.fLink);
                // The project captured here is the one passed to fillContentPanel, so
                // anchorPressed receives it with the clicked anchor's text; any Throwable is
                // logged, not rethrown.
                this.fLink.addListener(SWT.Selection, new Listener() {

                    @Override
                    public void handleEvent(final Event event) {
                        try {
                            anchorPressed(event.text, project);
                        } catch (final Throwable exception) {
                            Logs.logError(exception, exception.getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
                        }
                    }
                });
            }

            private void anchorPressed(@Nonnull final String anchorText, @Nonnull final IProject project) throws Throwable {
            }
        };
    }

    @Nonnull
    public static final IMFModelConverter.ModelConverterException createModelConverterException(@Nonnull final IProject project) {
        // For a project named shop the message becomes "The project shop has an unsupported
        // nature."; the same text is used for the exception and for the filler.
        final String message = String.format("The project %s has an unsupported nature.", project.getName());
        return new IMFModelConverter.ModelConverterException(message, project, new _ModelFiller(message), UnsupportedProjectNatureExceptionHandler.class.getName(), null);
    }

    /**
     * Writes the exception message onto the root model so the selection handler can display it
     * after the model is loaded.
     */
    private static final class _ModelFiller implements IMFModelConverter.ModelConverterException.IModelFiller {
        @Nonnull
        private static final String MESSAGE_ATTRIBUTE_NAME = "wrExceptionMessage";

        @Nonnull
        private final String message;

        private _ModelFiller(@Nonnull final String message) {
            // A null message is stored as an empty string, so fill never writes a null attribute
            // value.
            this.message = Strings.nullToEmpty(message);
        }

        /**
         * The cast requires the root element to be an MFElement; any other implementation throws
         * ClassCastException.
         */
        @Override
        public void fill(@Nonnull final IMFRootElement rootElement) {
            ((MFElement) rootElement).setAttribute(_ModelFiller.MESSAGE_ATTRIBUTE_NAME, this.message);
        }
    }

    /**
     * Natures are tested in a fixed order and only the first one found decides: a project with
     * both WebNature and MobileNature is judged by supportWebModeling alone. Four natures share
     * the enterprise modeling option. A project with none of the listed natures is accepted.
     */
    static boolean supportProjectNature(@Nonnull final IProject project) {
        if ("".equals("xxx")) {
            MFDebugHelper.printOutPending();
            return true;
        }

        // Either of the two web-related natures is accepted only when web modeling is enabled.
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") || ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) {
            if (!ConfigurationOptionsHelper.supportWebModeling())
                return false;
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
            if (!ConfigurationOptionsHelper.supportEnterpriseModeling())
                return false;
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
            if (!ConfigurationOptionsHelper.supportEnterpriseModeling())
                return false;
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")) {
            if (!ConfigurationOptionsHelper.supportEnterpriseModeling())
                return false;
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
            if (!ConfigurationOptionsHelper.supportEnterpriseModeling())
                return false;
        } else if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
            if (!ConfigurationOptionsHelper.supportBPMModeling())
                return false;
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
            if (!ConfigurationOptionsHelper.supportDataServiceModeling())
                return false;
        } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
            if (!ConfigurationOptionsHelper.supportMobileModeling())
                return false;
        }

        return true;
    }
}
