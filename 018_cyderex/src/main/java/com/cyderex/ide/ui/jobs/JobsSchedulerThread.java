/*
 * Runs a list of Eclipse jobs one after another on its own thread, scheduling each job and joining
 * it before the next starts. A shared listener records every job that ends with CANCEL, or with
 * ERROR when cancelOnError is set, and the loop stops before the job that follows a recorded one.
 * run holds the static LOCK for the whole sequence, so instances started as threads run their
 * lists one at a time. The optional Finalizer runs afterwards even if a job throws.
 * setCancelOnError and setFinalizer must be called before the thread starts to affect the run.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.mf.jobs.ExternalJob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class JobsSchedulerThread extends Thread {

	public static final Object LOCK = new Object();

	private List<Job> jobList = new ArrayList<Job>();

	private Set<Job> canceledJobs = new HashSet<Job>();

	private boolean cancelOnError = false;

	private JobChangeAdapter listener;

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

	public boolean hasCaneledJobs() {
		if (null != canceledJobs && !canceledJobs.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * The properties map is handed only to ExternalJob entries; other jobs are scheduled
	 * unchanged. A null map leaves every job untouched.
	 */
	public JobsSchedulerThread(List<Job> jobList, Map<Object, Object> properties) {
		this.jobList = jobList;
		if (null != properties) {
			for (Job job : jobList) {
				if (job instanceof ExternalJob) {
					((ExternalJob) job).setProperties(properties);
				}
			}
		}
		listener = new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().getSeverity() == IStatus.CANCEL) {
					canceledJobs.add(event.getJob());
				} else if (cancelOnError && event.getResult().getSeverity() == IStatus.ERROR) {
					canceledJobs.add(event.getJob());
				}
			}
		};

	}

	public void run() {
		synchronized (LOCK) {
			try {
				doRun();
			} finally {
				if (null != finalizer) {
					finalizer.doFinalize();
				}
			}
		}
	}

	public void doRun() {
		Job job;
		if (jobList.size() > 0) {
			for (int i = 0; i < jobList.size(); i++) {
				job = jobList.get(i);
				// Only the directly preceding job needs checking. A recorded job at any earlier
				// position would already have ended the loop.
				if (i > 0) {
					Job previousJob = jobList.get(i - 1);
					if (canceledJobs.contains(previousJob)) {
						return;
					}
				}
				job.addJobChangeListener(listener);
				job.schedule();
				try {
					// On interruption the loop goes on to the next job without waiting any further
					// for this one.
					job.join();
				} catch (InterruptedException e) {
					// do nothing. just remove the exception
				}

			}
		}

	}

	public interface Finalizer {
		void doFinalize();
	}

}
