/*
 * Runs a list of jobs one at a time on its own thread, scheduling each only after joining the one
 * before it. It stops early when the previous job was marked canceled. All instances share one
 * static lock, so two threads of this class never run their lists at once. The optional finalizer
 * receives doRun's status, or null if doRun threw.
 */
package com.cyderex.commons.mf.jobs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * This thread runs a list of jobs one after another and waits for their
 * completion. If a job is canceled, the remaining jobs are not run
 */
public class JobsSchedulerThread extends Thread {
	public static final Object LOCK = new Object();
	private JobChangeAdapter listener;
	private List<Job> jobList = new ArrayList<Job>();
	private Set<Job> canceledJobs = new HashSet<Job>();
	/**
	 * When true, a job ending in ERROR stops the list just as a canceled job does.
	 */
	private boolean cancelOnError = false;
	private Finalizer finalizer;

	public JobsSchedulerThread(List<Job> jobList) {
		this(jobList, null);
	}
	
	public void setCancelOnError(boolean cancelOnError) {
		this.cancelOnError = cancelOnError;
	}
	
	public void setFinalizer(Finalizer finalizer) {
		this.finalizer = finalizer;
	}
	
	public boolean hasCanceledJobs() {
		if (this.canceledJobs != null && !this.canceledJobs.isEmpty())
			return true;	
		
		return false;
	}
	
	
	public JobsSchedulerThread(List<Job> jobList, Map<Object, Object> properties) {
		this.jobList = jobList;

		// Only ExternalJob instances receive the properties; other jobs are left as they are.
		if (properties != null) {
			for (Job job : jobList) {
				if (job instanceof ExternalJob) 
					((ExternalJob)job).setProperties(properties);	
			}
		}
		
		// This single listener is added to every job that runs and only records which jobs should
		// stop the list.
		listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getResult().getSeverity() == IStatus.CANCEL) {
					canceledJobs.add(event.getJob());
				} else if (cancelOnError && event.getResult().getSeverity() == IStatus.ERROR) {
					canceledJobs.add(event.getJob());
				}
			}
		};

	}

	@Override
	public void run() {
		synchronized (LOCK) {
			IStatus status = null;
			try
			{
				status = doRun();
			}
			finally
			{
				if (finalizer != null)
					finalizer.doFinalize(status);
			}
		}
	}
	
	public IStatus doRun() {
		// Returns the result of the job that stopped the list, otherwise the result of the last
		// job; an empty list gives OK.
		if (jobList.size() > 0) {
			for (int i = 0; i < jobList.size(); i++) {
				Job currentJob = jobList.get(i);
				if (i > 0) {
					Job previousJob = jobList.get(i - 1);
					if (canceledJobs.contains(previousJob))
						return previousJob.getResult();
				}
				currentJob.addJobChangeListener(listener);
				currentJob.schedule();

				try {
					currentJob.join();
				} catch (InterruptedException e) {
				}
			}
            return jobList.get(jobList.size() - 1).getResult();
		} else {
			return Status.OK_STATUS;
		}
	}
	
	public static interface Finalizer {
		void doFinalize(IStatus status);
	}
}
