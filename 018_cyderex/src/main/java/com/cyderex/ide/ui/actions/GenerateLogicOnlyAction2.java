/*
 * Drop-down entry that generates logic descriptors for the current selection through the
 * AbstractGenerateAction2 base. run first records itself as the drop-down's selected action. It
 * then checks the output path and its variables, writes temporary project and database config
 * files, and schedules a "Logic" GenerateWebAppJob. Referenced projects are taken straight from
 * MFPlugin for the web project. Only an IOException from this preparation is reported in an error
 * dialog.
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

public class GenerateLogicOnlyAction2 extends AbstractGenerateAction2 {

	public GenerateLogicOnlyAction2(AbstractDropDownGenerateAction dropDownGenerateAction) {
		super(dropDownGenerateAction);
		setId(this.getClass().getName());
		setText("Generate Logic Descriptors Only");
		setDescription("Generate Logic Descriptors Only");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_LOGIC_ONLY));
	}

	public void run() {
		// Selection is recorded before the checks, so the entry becomes the selected one even when
		// a path check ends the run.
		dropDownGenerateAction.setSelectedAction(this);
		if (!checkOutputPath())
			return;
		if (!checkOutputPathVariables())
			return;
		try {
			File file = createTempProjectFile(SelectionType.CURRENT, false);
			File dbConfigFile = createTempDBConfigFile();
			List<File> unitLibFiles = getUnitLibraryFiles();
			IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(getWebProject());
			Job job = new GenerateWebAppJob("Generating Logic", MFPlugin.getDefault().getFile(getWebProject()), file,
					dbConfigFile, getOutputDirectory(), unitLibFiles, "Logic", referencedProjects);
			job.schedule();
		} catch (IOException e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Generation Problems",
					"Unable to generate the Web application", e);
		}
	}
}
