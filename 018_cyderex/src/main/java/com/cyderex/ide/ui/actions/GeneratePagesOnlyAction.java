/*
 * Generates only the layout pages of the selection, writing its project file for
 * SelectionType.PAGE and running the job in "Struts13PagesOnly" mode. When built with a drop-down,
 * run makes itself that drop-down's top action after the permission check but before the
 * unsaved-editor and output-path checks. The button keeps this choice even if a later check stops
 * the run. One GenerateWebAppJob is scheduled, and any Throwable raised while preparing it opens
 * an error dialog.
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

public class GeneratePagesOnlyAction extends AbstractGenerateAction {
	private GeneratePagesOnlyDropDownAction dropDownAction;

	/**
	 * With the one-argument form dropDownAction stays null, so run leaves any drop-down's top
	 * action unchanged.
	 */
	public GeneratePagesOnlyAction(final IWorkbenchPart part) {
		this(part, null);
	}

	public GeneratePagesOnlyAction(IWorkbenchPart part, GeneratePagesOnlyDropDownAction dropDownAction) {
		super(part);
		this.dropDownAction = dropDownAction;
		setId(this.getClass().getName());
		setText("Generate Layout Pages Only");
		setDescription("Generate Layout Pages Only");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_PAGES_ONLY));
	}

	public void run() {
		if (!checkGenerationPermission())
			return;
		if (dropDownAction != null)
			dropDownAction.setTopAction(this);
		if(!saveDirtyEditors())
			return;
		if (!checkOutputPath())
			return;
		if (!checkOutputPathVariables())
			return;
		try {
			File file = createTempProjectFile(SelectionType.PAGE, false);
			File dbConfigFile = createTempDBConfigFile();
			List<File> unitLibFiles = getUnitLibraryFiles();
			IProject[] referencedProjects = getReferencedProjects();
			Job job = new GenerateWebAppJob("Generating Page(s)", MFPlugin.getDefault().getFile(getWebProject()), file,
					dbConfigFile, getOutputDirectory(), unitLibFiles, "Struts13PagesOnly", referencedProjects);
			job.schedule();
		} catch (Throwable e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Generation Problems",
					"Unable to generate the Web application", e);
		}
	}
}
