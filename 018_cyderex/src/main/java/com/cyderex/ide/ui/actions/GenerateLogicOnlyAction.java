/*
 * Generates only the logic descriptors for the current selection. When built with a drop-down, run
 * makes itself that drop-down's top action after the permission check but before the
 * unsaved-editor and output-path checks. The button therefore keeps this as the last choice even
 * if generation stops at a later check. A single GenerateWebAppJob in "Logic" mode is then
 * scheduled, and any Throwable raised while preparing it opens an error dialog.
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

public class GenerateLogicOnlyAction extends AbstractGenerateAction {
	private GeneratePagesOnlyDropDownAction dropDownAction;

	/**
	 * With the one-argument form dropDownAction stays null, so run never changes a top action.
	 */
	public GenerateLogicOnlyAction(final IWorkbenchPart part) {
		this(part, null);
	}

	public GenerateLogicOnlyAction(IWorkbenchPart part, GeneratePagesOnlyDropDownAction dropDownAction) {
		super(part);
		this.dropDownAction = dropDownAction;
		setId(this.getClass().getName());
		setText("Generate Logic Descriptors Only");
		setDescription("Generate Logic Descriptors Only");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_LOGIC_ONLY));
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
			File file = createTempProjectFile(SelectionType.CURRENT, false);
			File dbConfigFile = createTempDBConfigFile();
			List<File> unitLibFiles = getUnitLibraryFiles();
			IProject[] referencedProjects = getReferencedProjects();
			Job job = new GenerateWebAppJob("Generating Logic", MFPlugin.getDefault().getFile(getWebProject()), file,
					dbConfigFile, getOutputDirectory(), unitLibFiles, "Logic", referencedProjects);
			job.schedule();
		} catch (Throwable e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Generation Problems",
					"Unable to generate the Web application", e);
		}
	}
}
