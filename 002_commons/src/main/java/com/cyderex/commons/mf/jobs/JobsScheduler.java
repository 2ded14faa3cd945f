package com.cyderex.commons.mf.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * 
 * Utility class for managing independent chains of jobs. This manager is useful when some jobs must be executed
 * serially and some not. Jobs chains are executed in parallel if needed. Jobs in the same chain are executed serially, 
 * in the order they are added to the scheduler.
 * 
 * Optionally, a Finalizer can be added for each chain to further manage the result of a chain execution. A Finalizer is run
 * immediately after a chain completes.
 * 
 *
 */
public class JobsScheduler {
	/**
	 * Chains and finalizers are parallel lists: the finalizer at index j, possibly null, belongs
	 * to the chain at index j.
	 */
	private final List<List<Job>> jobChains = Collections.synchronizedList(new ArrayList<List<Job>>());
	private final List<Finalizer> finalizers = Collections.synchronizedList(new ArrayList<Finalizer>());	
	/**
	 * Collects the result that ended each chain: the last job's result, or the first canceled or
	 * failed one.
	 */
	private final MultiStatus schedulerStatus = new MultiStatus("com.cyderex.commons.mf.model", IStatus.OK, null, null);
	private Set<Job> canceledJobs = Collections.synchronizedSet(new HashSet<Job>());
	private volatile boolean finished;
	
	/**
	 * Every completion listener locks this object, so chain removal and finish detection stay
	 * consistent across job threads.
	 */
	private final Object MONITOR = new Object();
							
	/**
	 * Adds a chain of jobs to run. Jobs will be run in the order they appear in the list
	 * 
	 * @param jobs
	 */
	public void addJobs(List<Job> jobs) {
		addJobs(jobs, null);
	}	
	
	/**
	 * Adds a chain of jobs to run. Jobs will be run in the order they appear in the list. 
	 * When the chain is complete, the Finalizer is run.
	 * 
	 * @param jobs
	 * @param chainFinalizer
	 */
	public void addJobs(List<Job> jobs, Finalizer chainFinalizer) {
		// Null or empty lists are dropped, so every stored chain has a first job to schedule.
		if (jobs == null || jobs.isEmpty())
			return;
		
		jobChains.add(jobs);
		finalizers.add(chainFinalizer);
	}	
	
	/**
	 * Schedules the added chains. A chain stops at the first canceled or failed job.
	 * @param parallelChains whether the chains run in parallel or one after another
	 */
	public void schedule(boolean parallelChains)
	{
		// Listeners are attached to every job before any job is scheduled, so no completion can be
		// missed.
		if (parallelChains) {
			for (int j=0; j < jobChains.size(); j++) {
				final List<Job> jobs = jobChains.get(j);
				final Finalizer finalizer = finalizers.get(j);
				for (int i=0; i < jobs.size(); i++) {
					final Job job = jobs.get(i);
					final Job nextJob = (i < jobs.size()-1) ? jobs.get(i+1) : null;
	
					JobChangeAdapter listener = new JobChangeAdapter()
					{
						@Override
						public void done(IJobChangeEvent event)
						{
							synchronized(MONITOR)
							{
								boolean chainStopped = false;
								
								// A canceled or failed job ends its chain: later jobs in it are
								// never scheduled.
								if(event.getResult().getSeverity() == IStatus.CANCEL 
										|| event.getResult().getSeverity() == IStatus.ERROR)
								{
									chainStopped = true;
									canceledJobs.add(event.getJob());
								}
								if (!chainStopped && nextJob != null)
								{
									if(nextJob != null)
									{
										nextJob.schedule();
									}
								}
								else
								{
									// The chain has ended: its result joins the combined status,
									// the chain is removed, and its finalizer runs with that
									// result.
									schedulerStatus.add((event.getResult()));
									jobChains.remove(jobs);
									if (finalizer != null) {
										finalizer.doFinalize(event.getResult());
										finalizers.remove(finalizer);
									}
									// onFinish runs before the finished flag is set, and it runs
									// while MONITOR is held.
									if(jobChains.isEmpty())
									{
										onFinish(schedulerStatus);
										finished = true;
									}
								}
							}
						}
					};
					
					job.addJobChangeListener(listener);
				}
			}			
			
			for (List<Job> jobChain : new ArrayList<List<Job>>(jobChains)) {
				jobChain.get(0).schedule();
			}
		} else {
			for (int j=0; j < jobChains.size(); j++) {
				final List<Job> jobs = jobChains.get(j);
				final Finalizer finalizer = finalizers.get(j);
				// The following chain is captured now and started when this chain ends, even if
				// this chain stopped on a failure.
				final List<Job> nextChain = (j < jobChains.size() -1) ? jobChains.get(j+1) : null;
				for (int i=0; i < jobs.size(); i++) {
					final Job job = jobs.get(i);
					final Job nextJob = (i < jobs.size()-1) ? jobs.get(i+1) : null;
	
					JobChangeAdapter listener = new JobChangeAdapter()
					{
						@Override
						public void done(IJobChangeEvent event)
						{
							synchronized(MONITOR)
							{
								boolean chainStopped = false;
								
								if(event.getResult().getSeverity() == IStatus.CANCEL 
										|| event.getResult().getSeverity() == IStatus.ERROR)
								{
									chainStopped = true;
									canceledJobs.add(event.getJob());
								}
								if (!chainStopped && nextJob != null)
								{
									if(nextJob != null)
									{
										nextJob.schedule();
									}
								}
								else
								{
									schedulerStatus.add((event.getResult()));
									jobChains.remove(jobs);
									if (finalizer != null) {
										finalizer.doFinalize(event.getResult());
										finalizers.remove(finalizer);
									}
									if(jobChains.isEmpty())
									{
										onFinish(schedulerStatus);
										finished = true;
									} else if (nextChain != null) {
										// serial mode: start the following chain
										nextChain.get(0).schedule();
									}
								}
							}
						}
					};
					
					job.addJobChangeListener(listener);
				}
			}	
			
			if (!jobChains.isEmpty()) {
				// In serial mode only the first job of the first chain is scheduled; everything
				// else starts from the listeners.
				jobChains.get(0).get(0).schedule();
			}
		}
	}   
	
	public boolean hasCanceledJobs() {
		return !this.canceledJobs.isEmpty();
	}
	

	/**
	 * Polls every 500 ms. Returns once no chains remain or as soon as the combined status is not
	 * OK, even if other chains are still running.
	 */
	public IStatus waitForFinish() {
		while (!finished) {
			try {
				Thread.sleep(500);
				synchronized(MONITOR) {
					if(!jobChains.isEmpty() && schedulerStatus.isOK()){
						continue;
					}
					break;
				}	
			} catch (Exception e) {
			}
		}
		return schedulerStatus;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Hook called on a job thread when the last chain ends; the default does nothing.
	 */
	protected void onFinish(IStatus status) {
		
	}
	
	/**
	 * Receives the result of the job that ended its chain.
	 */
	public interface Finalizer {
		void doFinalize(IStatus status);
	}
}
