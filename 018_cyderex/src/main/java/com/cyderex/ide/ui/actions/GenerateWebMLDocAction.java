package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.jobs.GenerateWebMLModelDocJob;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

/**
 * Documentation action for WebML models. It supplies the provider that ties a .webml file to the
 * WebML job and dialog.
 */
public class GenerateWebMLDocAction extends AbstractGenerateModelDocAction {

  /**
   * Default constructor. Not bulk
   */
  public GenerateWebMLDocAction() {
    // The public constructor always makes a non-bulk action. Bulk instances come only through the
    // protected constructor.
    super(false);
  }

  /**
   * Main constructor 
   * 
   * @param isBulk true if this is a bulk action false otherwise
   */
  protected GenerateWebMLDocAction(boolean isBulk) {
    super(isBulk);
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction#createGenerationActionProvider(com.cyderex.commons.mf.ui.editors.MFMultiEditor, boolean)
   */
  @Override
  public GenerationActionProvider createGenerationActionProvider(MFMultiEditor multiEditor, boolean isBulk) {
    // Returns null unless the editor shows a "webml" model whose input resolves to a workspace
    // file. Other model kinds get no provider from this action.
    if(multiEditor != null && WebMLGenerationActionProvider.MODEL_ID.equals(multiEditor.getModelId())) {
      IFile file = MFPlugin.getDefault().getFile(multiEditor.getInputModel());
      if(file != null) return createGenerationActionProvider(file, isBulk);
    }
    return null;
  }
  
  // creates the provider for the given model file, bound to the current user
  private static GenerationActionProvider createGenerationActionProvider(IFile file, boolean isBulk) {
    // The current user is read here, at creation time, and passed into the provider.
    String currentUser = Engine.getCurrentUser();
    return new WebMLGenerationActionProvider(file, currentUser, isBulk);
  }

  /**
   * Exports the document for a {@code .webml} file
   * @param file the WebML model file
   * @param generationSettings the settings to use
   * @return the generation job
   * @throws CoreException if the operation fails
   * @throws MFException if the operation fails
   * @throws IOException if the operation fails
   */
  public static Job exportWebMLDoc(final IFile file, DefaultGenerationSettings generationSettings) throws CoreException, MFException, IOException {
    // Programmatic exports always run as non-bulk, whatever flag any action instance carries.
    return exportModelDoc(createGenerationActionProvider(file, false), generationSettings);
  }

  // webml model document generation action provider
  private static final class WebMLGenerationActionProvider extends GenerationActionProvider {

    /**
     * Must equal the model id checked in createGenerationActionProvider. It is also handed to the
     * dialog.
     */
    public static final String MODEL_ID = "webml";

    /**
     * Main constructor
     * @param file the file
     * @param currentUser the current user
     * @param isBulk true if this is a bulk action false otherwise
     */
    public WebMLGenerationActionProvider(IFile file, String currentUser, boolean isBulk) {
      // Binds this provider to GenerateWebMLModelDocJob. createJob builds a new job on every call.
      super("WebMLDoc", file, MODEL_ID, currentUser, GenerateWebMLModelDocJob.class, isBulk);
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction.GenerationActionProvider#createJob(com.cyderex.commons.mf.modeldoc.GenerationSettings, org.eclipse.swt.widgets.Shell, com.cyderex.commons.mf.IMFRootElement, java.io.File)
     */
    @Override
    public final AbstractGenerateModelDocJob createJob(GenerationSettings generationSettings, Shell shell, IMFRootElement rootElement) throws IOException {
      return createNewModelJob(this, rootElement, generationSettings, shell);
    }

    /**
     * The project's site, service and module views, in model order; the user can leave any of
     * them out of the document. No views while the model is not loaded.
     */
    @Override
    public ModelDocDialog.AvailableViews<IWebProject> getAvailableViews() {
      IMFRootElement root = MFPlugin.getDefault().getModel(fileModel);
      return new ModelDocDialog.AvailableViews<IWebProject>(root instanceof IWebProject ? (IWebProject) root : null) {
        @Override
        protected void fillViews(IWebProject project, List<ModelDocDialog.ViewInfo> views) {
          List<IMFElement> viewElements = new ArrayList<IMFElement>();
          viewElements.addAll(project.getSiteViewList());
          viewElements.addAll(project.getServiceViewList());
          viewElements.addAll(project.getModuleViewList());
          for (IMFElement view : viewElements) {
            views.add(new ModelDocDialog.ViewInfo(view.getXPath(), WebMLElementLabelProvider.INSTANCE.getText(view),
                WebMLElementLabelProvider.INSTANCE.getImage(view)));
          }
        }
      };
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction.GenerationActionProvider#createModelDocDialog(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected ModelDocDialog createModelDocDialog(Shell shell) {
      // The dialog is scoped to the model file's project, uses the WebML settings factory and
      // follows this provider's bulk flag.
      return new ModelDocDialog(shell, currentUser, fileModel.getProject().getName(), true, WebMLGenerationSettingsFactory.INSTANCE, getAvailableViews(), isBulk(), MODEL_ID);
    }

  }

}
