/*
 * Quartz job that starts a new process instance: it reaches the BP manager through the Quartz
 * service kept in the scheduler context, takes the activity type oid from the job's name and hands
 * a start-process transition to the process controller with new local and service session
 * contexts.
 */
package com.cyderex.units.bpm.jobs;

import com.cyderex.rtx.core.QuartzService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessTransition;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that starts a process.
 */
public class StartProcessJob implements Job {

	/**
	 * Starts a process.
	 *
	 * @param  jobContext The job context.
	 * @throws JobExecutionException On job execution errors.
	 */
	public void execute(JobExecutionContext jobContext) throws JobExecutionException {
		try {
			QuartzService quartz = (QuartzService)jobContext.getScheduler().getContext().get("com.cyderex.rtx.QUARTZ_SERVICE");
			BPManager bpm = (BPManager)quartz.getManager().getService("_bpm");
			BPHelper bphelper = new BPHelper(bpm);

			String jobName = jobContext.getJobDetail().getName();
			// Only the text before the first underscore is the oid: "42_timer" gives "42", and a
			// name without an underscore is kept whole.
			jobName = StringUtils.substringBefore(jobName, "_");
			Object activityTypeOid = bphelper.getTypedValue(jobName, "activityTypeOid");
			ProcessTransition processTransition = ProcessTransition.createStartProcessTransition(activityTypeOid, null);
			bpm.getProcessController().handleProcessTransition(processTransition, Contexts.newLocalContext(), Contexts.newServiceSessionContext());

		}
		catch (Throwable e){
			// Any failure, errors included, is wrapped so Quartz records it as a failed run.
			throw new JobExecutionException(e);
		}
	}
}
