/*
 * Drop-down variant of the full web project generation: it checks the output path and its
 * variables, then builds the same temporary files and library list and schedules a background
 * generation job.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.GenerateWebAppJob;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;

public class GenerateWebProjectAction2 extends AbstractGenerateAction2 {
  /**
   * Main constructor
   * @param dropDownGenerateAction the owning drop-down action
   */
  public GenerateWebProjectAction2(AbstractDropDownGenerateAction dropDownGenerateAction) {
    super(dropDownGenerateAction);
    this.setId(getClass().getName());
    setText("Generate Full Web Project");
    setDescription("Generate Full Web Project");
    setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_ALL));
  }

  @Override
  public void run() {
    // Unlike the workbench-part action, no generation permission check or editor save runs before
    // these checks.
    if (!checkOutputPath())
      return;
    if (!checkOutputPathVariables())
      return;

    try {
      File generationModel = createTempProjectFile(SelectionType.ALL, false);
      File databaseConfiguration = createTempDBConfigFile();
      List<File> libraryModelFiles = getUnitLibraryFiles();
      // Referenced projects come straight from MFPlugin for the current web project.
      IProject[] projects = MFPlugin.getDefault().getReferencedProjects(getWebProject());
      Job job = new GenerateWebAppJob("Generating Full Web Project",
          MFPlugin.getDefault().getFile(getWebProject()), generationModel,
          databaseConfiguration, getOutputDirectory(), libraryModelFiles, "All",
          projects);
      job.schedule();
    } catch (IOException e) {
      ExceptionDialog.openException(Workbenches
          .getActiveShell(),
          "Generation Problems",
          "Unable to generate the Web application", e);
    }
  }
}
