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
 * on the configured activity instance.
 */
public class BroadcastSignalJob implements Job {

	/**
	 * Performs the transition on the configured activity instance.
	 *
	 * @param  jobContext The job context.
	 * @throws JobExecutionException On job execution errors.
	 */
	public void execute(JobExecutionContext jobContext) throws JobExecutionException {
		try {
			// The scheduler context must hold the QuartzService under this key. A missing entry or
			// wrong type fails here and is rethrown below.
			QuartzService quartz = (QuartzService)jobContext.getScheduler().getContext().get("com.cyderex.rtx.QUARTZ_SERVICE");
			BPManager bpm = (BPManager)quartz.getManager().getService("_bpm");
			BPHelper bphelper = new BPHelper(bpm);

			JobDetail jobdetail = jobContext.getJobDetail();
			// The job data stores the oid as a string, so it is converted to the typed value of
			// the activityInstanceOid attribute.
			Object activityInstanceOid = BeanHelper.asString(jobdetail.getJobDataMap().get("activityInstanceOid"));
			activityInstanceOid = bphelper.getTypedValue((String)activityInstanceOid, "activityInstanceOid");
			String boundaryEventId = BeanHelper.asString(jobdetail.getJobDataMap().get("boundaryEventId"));

			ProcessTransition processTransition = null;
			// A missing or blank boundaryEventId selects the normal flow, which is passed an empty
			// array rather than null.
			if( StringUtils.isBlank(boundaryEventId) ){
				processTransition = ProcessTransition.createNormalFlowTransition(activityInstanceOid, ArrayUtils.EMPTY_STRING_ARRAY);
			} else{
				processTransition = ProcessTransition.createBoundaryEventFlowTransition(activityInstanceOid, boundaryEventId, null);
			}
			bpm.getProcessController().handleProcessTransition(processTransition, Contexts.newLocalContext(), Contexts.newServiceSessionContext());
		}
		catch (Throwable e){
			// Every Throwable, including Errors, is wrapped so that Quartz records the failure.
			throw new JobExecutionException(e);
		}
	}
}
