/*
 * Generates the current selection, writing the project file for SelectionType.CURRENT and running
 * the job in the full "All" mode. run applies the permission, unsaved-editor, output-path and
 * path-variable checks in order and returns at the first one that fails. It then schedules one
 * GenerateWebAppJob, and any Throwable raised while preparing it opens an error dialog. The job
 * label names the selected element's type when exactly one diagram element is selected.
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
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class GenerateSelectedElementsAction extends AbstractGenerateAction {
	public GenerateSelectedElementsAction(IWorkbenchPart part) {
		super(part);
		setId(this.getClass().getName());
		setText("Generate Selection");
		setDescription("Generate Selection");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_SELECTED_ELEMENTS));
	}

	public void run() {
		if (!checkGenerationPermission())
			return;
		if (!saveDirtyEditors())
			return;
		if (!checkOutputPath())
			return;
		if (!checkOutputPathVariables())
			return;
		try {
			File prjFile = createTempProjectFile(SelectionType.CURRENT, false);
			File dbConfigFile = createTempDBConfigFile();
			List<File> unitLibFiles = getUnitLibraryFiles();
			IProject[] referencedProjects = getReferencedProjects();
			Job job = new GenerateWebAppJob(getJobLabel(), MFPlugin.getDefault().getFile(getWebProject()), prjFile, dbConfigFile,
					getOutputDirectory(), unitLibFiles, "All", referencedProjects);
			job.schedule();
		} catch (Throwable e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Generation Problems",
					"Unable to generate the Web application", e);
		}
	}

	/**
	 * Returns "Generating Selected Items" when the selection is empty or holds several items. It
	 * does the same when its single item is not an EditPart whose model is an IMFElement. Example:
	 * a single edit part over an element whose type's generic text is "Page" yields "Generating
	 * Selected Page".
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
