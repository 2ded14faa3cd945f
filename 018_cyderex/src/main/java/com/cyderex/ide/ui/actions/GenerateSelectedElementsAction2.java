/*
 * Drop-down entry that generates the current selection in "All" mode through the
 * AbstractGenerateAction2 base. run checks the output path and its variables, then writes
 * temporary project and database config files for SelectionType.CURRENT. It takes referenced
 * projects from MFPlugin and schedules one GenerateWebAppJob labelled after the selection. An
 * IOException while preparing the files is shown in an error dialog. getJobLabel inspects the same
 * current selection the project file is written for.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.GenerateWebAppJob;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.IStructuredSelection;

public class GenerateSelectedElementsAction2 extends AbstractGenerateAction2 {
	
	public GenerateSelectedElementsAction2(AbstractDropDownGenerateAction dropDownGenerateAction) {
		super(dropDownGenerateAction);
		setId(this.getClass().getName());
		setText("Generate Selection");
		setDescription("Generate Selection");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_SELECTED_ELEMENTS));
	}

	
	public void run() {
		if (!checkOutputPath())
			return;
		if (!checkOutputPathVariables())
			return;
		try {
			File prjFile = createTempProjectFile(SelectionType.CURRENT, false);
			File dbConfigFile = createTempDBConfigFile();
			List<File> unitLibFiles = getUnitLibraryFiles();
			IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(getWebProject());
			Job job = new GenerateWebAppJob(getJobLabel(), MFPlugin.getDefault().getFile(getWebProject()), prjFile, dbConfigFile,
					getOutputDirectory(), unitLibFiles, "All", referencedProjects);
			job.schedule();
		} catch (IOException e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Generation Problems",
					"Unable to generate the Web application", e);
		}
	}

	/**
	 * Uses the specific label only when the selection holds exactly one EditPart whose model is an
	 * IMFElement. Example: one edit part over an element whose type's generic text is "Unit" gives
	 * "Generating Selected Unit". Empty selections, multiple items or other objects get
	 * "Generating Selected Items".
	 */
	private String getJobLabel() {
		IStructuredSelection selection = getCurrentSelection();
		if (selection.size() == 1) {
			Object obj = selection.getFirstElement();
			if (obj instanceof EditPart) {
				Object model = ((EditPart) obj).getModel();
				if (model instanceof IMFElement) {
					return "Generating Selected " + WebMLElementLabelProvider.getGenericText(((IMFElement)model).getPublicType());
				}
			}
		}
		return "Generating Selected Items";
	}
}
