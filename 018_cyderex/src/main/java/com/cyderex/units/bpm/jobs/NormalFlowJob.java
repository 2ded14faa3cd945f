package com.cyderex.units.bpm.jobs;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.QuartzService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessTransition;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that performs a normal flow transition, or a boundary event transition when a boundary event is configured,
 * on the activity instance indicated by the configured parameter.
 */
public class NormalFlowJob implements Job {

	/**
	 * Performs a normal flow transition, or a boundary event transition.
	 *
	 * @param  jobContext The job context.
	 * @throws JobExecutionException On job execution errors.
	 */
	public void execute(JobExecutionContext jobContext) throws JobExecutionException {
		try {
			// This fails unless the QuartzService was stored in the scheduler context under this
			// key. The failure is rethrown as a JobExecutionException.
			QuartzService quartz = (QuartzService)jobContext.getScheduler().getContext().get("com.cyderex.rtx.QUARTZ_SERVICE");
			BPManager bpm = (BPManager)quartz.getManager().getService("_bpm");
			BPHelper bphelper = new BPHelper(bpm);

			JobDetail jobdetail = jobContext.getJobDetail();
			// The oid arrives as a string in the job data and must be turned into the
			// activityInstanceOid attribute's typed value.
			Object activityInstanceOid = BeanHelper.asString(jobdetail.getJobDataMap().get("activityInstanceOid"));
			activityInstanceOid = bphelper.getTypedValue((String)activityInstanceOid, "activityInstanceOid");
			String boundaryEventId = BeanHelper.asString(jobdetail.getJobDataMap().get("boundaryEventId"));

			ProcessTransition processTransition = null;
			// A null or whitespace-only boundaryEventId means a normal flow transition.
			if( StringUtils.isBlank(boundaryEventId) ){
				processTransition = ProcessTransition.createNormalFlowTransition(activityInstanceOid, ArrayUtils.EMPTY_STRING_ARRAY);
			} else{
				processTransition = ProcessTransition.createBoundaryEventFlowTransition(activityInstanceOid, boundaryEventId, null);
			}
			bpm.getProcessController().handleProcessTransition(processTransition, Contexts.newLocalContext(), Contexts.newServiceSessionContext());
		}
		catch (Throwable e){
			// Wrapping every Throwable, Errors included, hands the failure to the scheduler.
			throw new JobExecutionException(e);
		}
	}
}
