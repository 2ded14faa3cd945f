/*
 * Generates the whole web project: run passes a chain of checks, writes temporary model and
 * database configuration files, gathers library files and referenced projects, and hands them all
 * to a background generation job.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.GenerateWebAppJob;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This Action is used to generate the full Web project
 *
 */  
public class GenerateWebProjectAction extends AbstractGenerateAction {
  /**
   * Main constructor
   * @param part the part
   */
  public GenerateWebProjectAction(IWorkbenchPart part) {
    super(part);
    this.setId(getClass().getName());
    setText("Generate Full Web Project");
    setDescription("Generate Full Web Project");
    setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_ALL));
  }

  @Override
  public void run() {
    // Each check below returns false to abort, and the first failure ends run before any temporary
    // file is written or any job is scheduled.
    if (!checkGenerationPermission())
      return;
    
    if(!saveDirtyEditors())
      return;

    if (!checkOutputPath())
      return;
    if (!checkOutputPathVariables())
      return;

    try {
      File generationModel = createTempProjectFile(SelectionType.ALL,
          false);

      File databaseConfiguration = createTempDBConfigFile();



      List<File> libraryModelFiles = getUnitLibraryFiles();

      IProject[] projects = getReferencedProjects();
      Job job = new GenerateWebAppJob("Generating Full Web Project",
          MFPlugin.getDefault().getFile(getWebProject()), generationModel,
          databaseConfiguration, getOutputDirectory(), libraryModelFiles, "All",
          projects);
      // schedule returns at once and the job runs in the background, so failures inside the job
      // are not caught by the block below; only errors during setup reach the dialog.
      job.schedule();
    } catch (Throwable t) {
      ExceptionDialog.openException(Workbenches
          .getActiveShell(),
          "Generation Problems",
          "Unable to generate the Web application", t);
    }

  }
}
