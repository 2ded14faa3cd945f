/*
 * Drop-down entry for page generation that writes the project file for SelectionType.PAGE and runs
 * GenerateWebAppJob in "Struts13PagesOnly" mode. run records itself as the drop-down's selected
 * action before the output-path and path-variable checks, so it stays selected even when a check
 * fails. Referenced projects come from MFPlugin for the current web project. Only an IOException
 * while preparing the files is caught and shown in an error dialog.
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

/**
 * An action which starts the selective page generation.
 */
public class GeneratePagesOnlyAction2 extends AbstractGenerateAction2 {

	public GeneratePagesOnlyAction2(AbstractDropDownGenerateAction dropDownGenerateAction) {
		super(dropDownGenerateAction);
		setId(this.getClass().getName());
		setText("Generate Layout Pages Only");
		setDescription("Generate Layout Pages Only");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_PAGES_ONLY));
	}

	public void run() {
		dropDownGenerateAction.setSelectedAction(this);
		if (!checkOutputPath())
			return;
		if (!checkOutputPathVariables())
			return;
		try {
			File file = createTempProjectFile(SelectionType.PAGE, false);
			File dbConfigFile = createTempDBConfigFile();
			List<File> unitLibFiles = getUnitLibraryFiles();
			IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(getWebProject());
			Job job = new GenerateWebAppJob("Generating Page(s)", MFPlugin.getDefault().getFile(getWebProject()), file,
					dbConfigFile, getOutputDirectory(), unitLibFiles, "Struts13PagesOnly", referencedProjects);
			job.schedule();
		} catch (IOException e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Generation Problems",
					"Unable to generate the Web application", e);
		}
	}

}
