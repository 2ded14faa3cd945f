/*
 * Runs the layout problem check on the current web project as a background job. run() makes this
 * action the drop-down's top action when one was given. runImmediately then writes temporary
 * project and database configuration files, counts the usage and schedules a FindProblemsJob
 * limited to the Layout category. An IOException while preparing is shown in an exception dialog.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.FindProblemsJob;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Find layout problems action
 */
public class FindLayoutProblemsAction extends AbstractFindProblemsAction{

	private FindModelProblemsDropDownAction dropDownAction;
	
	
	public FindLayoutProblemsAction(IWorkbenchPart part, FindModelProblemsDropDownAction dropDownAction) {
		super(part);
		this.dropDownAction = dropDownAction;
		setId(getClass().getName());
		setText("Find Layout Problems"); //$NON-NLS-1$
		setDescription("Find Layout Problems"); //$NON-NLS-1$
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.FIND_LAYOUT_PROBLEMS));
	}

	
	/**
	 * Standalone form with no drop-down; run() then skips the top-action update.
	 */
	public FindLayoutProblemsAction(IWorkbenchPart part) {
		this(part, null);
	}

	public void run(){
		if (dropDownAction != null) {
			dropDownAction.setTopAction(this);
		}
		try {
			runImmediately();
		} catch (IOException e) {
			ExceptionDialog.openException(
					Workbenches.getActiveShell(), 
					"Problems", 
					"Unable to find layout problems", 
					e);
		}
	}
	
	/**
	 * Runs on the calling thread. The temporary files are written before the job is built, so an
	 * IOException there means no job is scheduled and the usage counter is not incremented.
	 */
	public void runImmediately() throws IOException {
		File prjFile = createTempProjectFile(SelectionType.CURRENT, true);
		File dbConfigFile = createTempDBConfigFile();
		IProject[] referencedProjects = getReferencedProjects();
		UsageStatisticsManager.UsageStatisticsType.LAYOUT_WARNING_GENERATION.increment();
		Job job = new FindProblemsJob("Computing Layout Problems",  //$NON-NLS-1$
				MFPlugin.getDefault().getFile(getWebProject()), 
				prjFile, 
				dbConfigFile, 
				"Layout", //$NON-NLS-1$
				referencedProjects, getWebProject().getIdsByFinalIdMap());
		job.schedule();
	}
}
