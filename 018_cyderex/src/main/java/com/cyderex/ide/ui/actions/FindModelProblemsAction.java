/*
 * Runs the model problem check over the DataModel, WebModel and WebModel2 categories as a
 * background job. Unlike the layout action, run() starts a helper thread that takes
 * JobsSchedulerThread.LOCK and only then posts the real work to the UI thread. Any error while
 * preparing or scheduling is shown in an exception dialog.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.FindProblemsJob;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Find model problems action
 */
public class FindModelProblemsAction extends AbstractFindProblemsAction{

	private FindModelProblemsDropDownAction dropDownAction;
	
	
	public FindModelProblemsAction(IWorkbenchPart part, FindModelProblemsDropDownAction dropDownAction) {
		super(part);
		this.dropDownAction = dropDownAction;
		setId(getClass().getName());
		setText("Find Model Problems"); //$NON-NLS-1$
		setDescription("Find Model Problems"); //$NON-NLS-1$
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.FIND_MODEL_PROBLEMS));
	}

	
	public FindModelProblemsAction(IWorkbenchPart part) {
		this(part, null);
	}

	public void run(){
		if (dropDownAction != null) {
			dropDownAction.setTopAction(this);
		}
		Thread runThread = new Thread() {
			public void run() {
				// The work is posted while the lock is held, so it is not queued until any current
				// holder of JobsSchedulerThread.LOCK releases it. asyncExec returns at once, so
				// this thread holds the lock only briefly.
				synchronized (JobsSchedulerThread.LOCK) {
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							try {
								runImmediately();
							} catch (Throwable e) {
								ExceptionDialog.openException(
										Workbenches.getActiveShell(), 
										"Problems", 
										"Unable to find model problems", 
										e);
							}
						}
					});
				}
			}
		};
		runThread.start();
	}

	public void runImmediately() throws IOException {
		File prjFile = createTempProjectFile(SelectionType.CURRENT, true);
		File dbConfigFile = createTempDBConfigFile();

		IProject[] projects = getReferencedProjects();
		UsageStatisticsManager.UsageStatisticsType.MODEL_WARNING_GENERATION
				.increment();

		Job job = new FindProblemsJob("Computing Model Problems", //$NON-NLS-1$
				MFPlugin.getDefault().getFile(getWebProject()), 
				prjFile, 
				dbConfigFile, 
				"DataModel|WebModel|WebModel2",  //$NON-NLS-1$
				projects, 
				getWebProject().getIdsByFinalIdMap());
		job.schedule();
	}
	
}
