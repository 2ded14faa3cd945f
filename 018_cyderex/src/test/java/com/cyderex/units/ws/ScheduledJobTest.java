/*
 * Schedules, inspects and cancels a job through three web-service units, on the scheduler and
 * manager from UnitsDatabaseFixture (its write, unit, run and rtx are used here). The job registry
 * comes from _quartz.xml. StockJob pushes the item of each firing into a static queue, and the
 * test polls that queue to see that the job really ran. The schedule unit's jobInstanceId output
 * ties the status and cancel calls to the same job.
 */
package com.cyderex.units.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.units.UnitsDatabaseFixture;

/**
 * The schedule job unit schedules a job of the model on the application's Quartz scheduler with its policy and
 * input parameters; the job status unit reports its trigger until the cancel job unit removes it.
 */
public class ScheduledJobTest extends UnitsDatabaseFixture {

	/** A job of the model: it reports the item it was scheduled with. */
	public static class StockJob implements Job {
		/**
		 * Static, because Quartz creates a new job instance for each firing. A blocking queue lets
		 * the test wait with a timeout.
		 */
		static final BlockingQueue<Object> RUNS = new LinkedBlockingQueue<>();

		public void execute(JobExecutionContext context) {
			// The merged map joins the job's data and the trigger's data; the scheduled item is
			// expected under "item".
			RUNS.add(context.getMergedJobDataMap().get("item"));
		}
	}

	@Test
	public void aScheduledJobRunsReportsItsTriggerAndIsCancelled() throws Exception {
		write("WEB-INF/descr/_quartz.xml", "<Quartz><Job id='stock' class='" + StockJob.class.getName() + "'/></Quartz>");
		unit("sched", "ws.rtx.ScheduleJobUnitService", "<Job>stock</Job><SchedulePolicy>cron</SchedulePolicy><JobInputParameter>item</JobInputParameter>");
		unit("status", "ws.rtx.JobStatusUnitService", "");
		unit("cancel", "ws.rtx.CancelJobUnitService", "");
		// Context keys are the unit id plus the input name. "* * * * * ?" is a Quartz cron
		// expression that fires every second.
		Map scheduled = (Map) run("sched", Map.of("sched.cronExpression", "* * * * * ?", "sched.item", "tea"));
		assertEquals("success", scheduled.get("resultCode"));
		// Waits up to ten seconds for the first firing.
		assertEquals("tea", StockJob.RUNS.poll(10, TimeUnit.SECONDS));
		Object id = scheduled.get("jobInstanceId");
		Map status = (Map) run("status", Map.of("status.jobInstanceId", id));
		// One trigger for the single cron-scheduled job.
		assertEquals(1, status.get("triggersSize"));
		assertNotNull(((Object[]) status.get("triggerNextFireTimestamps"))[0]);
		assertEquals("success", ((Map) run("cancel", Map.of("cancel.jobInstanceId", id))).get("resultCode"));
		// After cancel, the status unit finds no triggers, so the size comes out null, not zero.
		assertNull(((Map) run("status", Map.of("status.jobInstanceId", id))).get("triggersSize"));
	}

	@Test
	public void theJobStatusOfNoJobGivesNullOutputs() throws Exception {
		write("WEB-INF/descr/_quartz.xml", "<Quartz/>");
		unit("status", "ws.rtx.JobStatusUnitService", "");
		RTXContentUnitService status = (RTXContentUnitService) rtx.getService("status");
		assertNull(status.computeParameterValue("group", new HashMap(), new HashMap()));
		// Both a missing id and an id that matches no job give a null output.
		assertNull(status.computeParameterValue("group", new HashMap(Map.of("status.jobInstanceId", "none")), new HashMap()));
	}
}
