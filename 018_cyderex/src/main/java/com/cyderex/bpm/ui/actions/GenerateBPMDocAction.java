/*
 * Sets up BPM model documentation generation. For a multi-editor whose model id is "bpm", a
 * generation provider is bound to the file of the editor's model. In bulk mode with any other
 * editor, the provider gets no file. The provider creates GenerateBPMModelDocJob jobs through the
 * base class. It opens a ModelDocDialog with the BPM generation settings, no choice of views and
 * the BPM help id.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.core.modeldoc.BPMGenerationSettingsFactory;
import com.cyderex.bpm.ui.jobs.GenerateBPMModelDocJob;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Shell;

public class GenerateBPMDocAction extends AbstractGenerateModelDocAction {
    public GenerateBPMDocAction() {
        super(false);
    }

    protected GenerateBPMDocAction(boolean bulk) {
        super(bulk);
    }

    /**
     * Returns null when the editor is not a "bpm" editor and the action is not bulk. It also
     * returns null when the model's file cannot be resolved, even in bulk mode, because the first
     * branch is taken.
     */
    public AbstractGenerateModelDocAction.GenerationActionProvider createGenerationActionProvider(MFMultiEditor multiEditor, boolean bulk) {
        if (multiEditor != null && "bpm".equals(multiEditor.getModelId())) {
            final IFile fileModel = MFPlugin.getDefault().getFile(multiEditor.getInputModel());
            if (fileModel != null) {
                return createGenerationActionProvider(fileModel, bulk);
            }
        } else if (bulk) {
            return createGenerationActionProvider((IFile)null, bulk);
        }

        return null;
    }

    private static AbstractGenerateModelDocAction.GenerationActionProvider createGenerationActionProvider(IFile fileModel, boolean bulk) {
        // The current user is always passed as an empty string.
        return new _GenerationActionProvider(fileModel, "", bulk);
    }

    private static final class _GenerationActionProvider extends AbstractGenerateModelDocAction.GenerationActionProvider {
        public static final String MODEL_ID = "bpm";

        public _GenerationActionProvider(IFile fileModel, String currentUser, boolean bulk) {
            super("BPMDoc", fileModel, "bpm", currentUser, GenerateBPMModelDocJob.class, bulk);
        }

        /**
         * Builds the job through the base class's createNewModelJob, handing it this provider with
         * the settings, shell and project root.
         */
        public final AbstractGenerateModelDocJob createJob(GenerationSettings generationSettings, Shell shell, IMFRootElement rootElementProject) throws IOException {
            return createNewModelJob(this, rootElementProject, generationSettings, shell);
        }

        /**
         * The BPM documentation offers no choice of views.
         */
        @Override
        public ModelDocDialog.AvailableViews<? extends IMFRootElement> getAvailableViews() {
            return null;
        }

        protected ModelDocDialog createModelDocDialog(Shell shell) {
            // The suggested name is the model file's name without its last extension, so
            // "claims.bpm" gives "claims"; the bulk flag and the "bpm" model id are passed on to
            // the dialog.
            ModelDocDialog modelDocDialog = new ModelDocDialog(shell, this.currentUser, StringUtils.substringBeforeLast(this.fileModel.getName(), "."), false, BPMGenerationSettingsFactory.INSTANCE, getAvailableViews(), this.isBulk(), "bpm");
            modelDocDialog.setHelpId("com.cyderex.bpm.ui.GenerateDocumentationDialog");
            return modelDocDialog;
        }
    }
}
