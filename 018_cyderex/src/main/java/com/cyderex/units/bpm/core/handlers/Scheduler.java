/*
 * Schedules and cancels Quartz runtime jobs for business-process models. Start-process jobs are
 * keyed by activity type OID and trigger id. Normal-flow jobs serve catchtimer and
 * catchconditional activities and their boundary events, and are keyed by model id, activity
 * instance OID and trigger index. The constructor fetches the Quartz service that the scheduling
 * and cancelling methods use. Scheduling and cancelling methods build job and group names
 * separately, so each pair must agree for a cancel to reach its job. Batch methods log and skip an
 * instance whose activity model cannot be resolved instead of aborting the loop.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.QuartzService;
import com.cyderex.units.bpm.Constants;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.operations.ScheduleOperation;
import com.cyderex.units.bpm.jobs.NormalFlowJob;
import com.cyderex.units.bpm.jobs.StartProcessJob;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Process;
import com.cyderex.units.bpm.model.Trigger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class Scheduler extends BPHelper {

	private QuartzService quartzService;

	/**
	 * Looks up the manager's "_quartz" service once and casts it to QuartzService, so a service of
	 * another type fails construction with a ClassCastException.
	 */
	public Scheduler(BPManager bpService) throws RTXException {
		super(bpService);
		this.quartzService = (QuartzService) bpManager.getManager().getService(
				"_quartz");
	}

	/**
	 * A catchtimer or catchconditional activity yields commands from its own triggers. Any other
	 * activity collects commands from each of its timer or conditional boundary events. Each
	 * command is a ScheduleOperation per trigger that is returned, not executed, so the caller
	 * decides when scheduling happens.
	 */
	public List getScheduleTriggerCommands(Activity activityModel, Object activityInstance)
			throws RTXException {
		String activityType = activityModel.getType();
		if ("catchtimer".equals(activityType)
				|| "catchconditional"
						.equals(activityType)) {
			return createScheduleTriggerCommands(activityModel, activityInstance);
		} else {
			List commands = new ArrayList();
			Iterator it = activityModel.getBoundaryEvents().iterator();
			while (it.hasNext()) {
				BoundaryEvent e = (BoundaryEvent) it.next();
				activityType = e.getType();
				if ("catchtimer".equals(activityType)
						|| "catchconditional"
								.equals(activityType)) {
					commands.addAll(createScheduleTriggerCommands(e, activityInstance));
				}
			}
			return commands;
		}
		
	}

	public void cancelActivityJobs(Activity activityModel, Object activityInstance) throws RTXException {
		if(log.isDebugEnabled()) {
			log.debug(new StringBuffer("Cancel all quartz jobs for the activity '")
					.append(activityModel).append("'[OID:")
					.append(getActivityInstanceOid(activityInstance)).append("]").toString());
		}
		// The OID is converted with BeanHelper.asString, as in scheduleNormalFlowJob, so the
		// middle part of each job name matches the scheduled one.
		String aIOid = BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceOid"));
		// A catchconditional or catchtimer activity cancels only its own jobs, one per trigger. Every other activity
		// type cancels only the jobs of its timer and conditional boundary events.
		String group = intermediateGroup(activityModel.getType());
		if (group != null) {
			String jobName = new StringBuffer().append(activityModel.getId())
					.append("_").append(aIOid).toString();
			// Looping i over the trigger count reproduces the indexOf-based suffixes used when
			// scheduling, so an activity with three triggers cancels the suffixes _0, _1 and _2 in
			// its group.
			for (int i = 0; i < activityModel.getTriggers().size(); i++) {
				quartzService.cancelRuntimeJob(jobName + "_" + i, group);
			}
		} else {
			Iterator it = activityModel.getBoundaryEvents().iterator();
			while (it.hasNext()) {
				BoundaryEvent e = (BoundaryEvent) it.next();
				String eventGroup = intermediateGroup(e.getType());
				if (eventGroup != null) {
					String jobName = new StringBuffer()
							.append(e.getId())
							.append("_")
							.append(aIOid).toString();
					for (int i = 0; i < e.getTriggers().size(); i++) {
						quartzService.cancelRuntimeJob(jobName + "_" + i, eventGroup);
					}
				}
			}
		}
	}

	/**
	 * The job group of a catchtimer or catchconditional activity or boundary event, else null.
	 */
	private static String intermediateGroup(String type) {
		if ("catchtimer".equals(type)) {
			return Constants.BP_INTERMEDIATE_TIMERS_GROUP;
		} else if ("catchconditional".equals(type)) {
			return Constants.BP_INTERMEDIATE_CONDITIONALS_GROUP;
		}
		return null;
	}

	public void cancelProcessJobs(Object processInstance) throws RTXException {
		// Walks every activity instance linked to the process instance through the
		// "processInstance2ActivityInstances" relation and cancels the jobs of each one.
		Collection activityInstances = getConnectedObjects(processInstance,
				"processInstance2ActivityInstances");
		for (Iterator it = activityInstances.iterator(); it.hasNext();) {
			Object activityInstance = it.next();
			// get the activity model
			Activity activityModel = null;
			try {
				activityModel = bpManager.getActivityTypeModel(
						getActivityType(activityInstance));
			} catch (Exception e) {
				log.error(new StringBuffer(
						"Unale to get activity model for the activity instance '")
						.append(activityInstance).append("'").toString(), e);
				// An instance whose model cannot be resolved is logged and skipped, so its jobs
				// stay scheduled while the remaining instances are still cancelled.
				continue;
			}
			cancelActivityJobs(activityModel, activityInstance);
		}
	}

	/**
	 * Returns null rather than an empty list when the model has no triggers. Otherwise it returns
	 * one ScheduleOperation per trigger, all carrying the same activity instance OID.
	 */
	private List createScheduleTriggerCommands(Activity eventModel,
			Object activityInstance) throws RTXException {
		List triggers = eventModel.getTriggers();
		if (triggers == null || triggers.isEmpty()) {
			return null;
		} else {
			Object aIOid = getActivityInstanceOid(activityInstance);
			List commands = new ArrayList();
			Iterator it = triggers.iterator();
			while (it.hasNext()) {
				Trigger trigger = (Trigger) it.next();
				
				commands.add(new ScheduleOperation(eventModel, trigger, aIOid));
			}
			return commands;
		}
	}

	/**
	 * Gathers the start timers and start conditionals of every process in the current model into
	 * one flat list, timers before conditionals within each process.
	 */
	public List getAllStartTriggers() {
		List startTriggers = new ArrayList();
		Iterator it = bpManager.getBPModel().getProcesses().iterator();
		while (it.hasNext()) {
			Process process = (Process) it.next();
			startTriggers.addAll(process.getStartTimers());
			startTriggers.addAll(process.getStartConditionals());
		}
		return startTriggers;
	}

	

	/*
	 * START PROCESS JOBS
	 *********************/
	
	public void scheduleStartProcessJob(Activity startEvent, Session s)
			throws RTXException {
		// get process type
		Process process = startEvent.getProcess();
		Object processPO = bpManager.getProcess(process, s);
		if (processPO == null) {
			throw new RTXException(
					"Unable to locate the process persistent object associated to '"
							+ process + "'");
		}
		// get activity type
		Object activityTypePO = bpManager.getActivityType(startEvent, s);
		if (activityTypePO == null) {
			throw new RTXException(
					"Unable to locate the activity type persistent object associated to '"
							+ startEvent + "'");
		}
		// The activity type OID in string form is the job-name prefix, so start jobs are tied to
		// the activity type and not to any process instance.
		Object activityTypeOid = BeanHelper.asString(getActivityTypeOid(activityTypePO));
		String groupName = null;
		// Only the "startconditional" type goes to the conditional group. Every other start event
		// type, not just timers, goes to the timer group.
		if ("startconditional".equals(startEvent
				.getType())) {
			groupName = "BP_START_CONDITIONALS_GROUP";
		} else {
			groupName = "BP_START_TIMERS_GROUP";
		}
		List triggers = startEvent.getTriggers();
		Iterator it = triggers.iterator();
		while (it.hasNext()) {
			Trigger trigger = (Trigger) it.next();
			String cronexp = trigger.getCronExpression();
			// The "startup" marker is replaced by "NOW", which is passed to scheduleRuntimeJob in
			// place of a cron expression.
			if (cronexp.equals("startup")) {
				cronexp = "NOW";
			}
			// The job name is the type OID, "_", then the trigger id, so OID "7" and trigger id
			// "t2" give "7_t2".
			String jobName = new StringBuffer().append(activityTypeOid)
					.append("_").append(trigger.getId()).toString();
			// Start jobs get an empty context map, unlike normal flow jobs, which carry the
			// activity instance OID.
			quartzService.scheduleRuntimeJob(jobName,
					StartProcessJob.class, cronexp, groupName,
					new HashMap());
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(
						"Start process job scheduled '").append(
						jobName).append("' for '").append(startEvent)
						.append("[OID:").append(activityTypeOid).append("]'")
						.toString());
			}
		}
	}
	
	

    
	
	/*
	 * NORMAL FLOW JOBS
	 *********************/
	
	public void scheduleNormalFlowJobs(List activityInstances) throws RTXException {
		// for each activity instance schedule the associated quartz jobs
		for (Iterator it = activityInstances.iterator(); it.hasNext();) {
			Object activityInstance = it.next();
			// get the activity model
			Object aTPOid = getActivityType(activityInstance);
			Activity activityModel = null;
			try {
				// If the activity model cannot be resolved, the error is logged and the loop moves
				// on to the next instance.
				activityModel = bpManager.getActivityTypeModel(aTPOid);
			} catch (Exception e) {
				log.error(new StringBuffer(
						"Unale to verify triggers for the activity instance '")
						.append(activityInstance).append("'").toString(), e);
				continue;
			}
			
			// activity triggers
			Iterator triggersIt = activityModel.getTriggers().iterator();
			while (triggersIt.hasNext()) {
				Trigger trigger = (Trigger) triggersIt.next();
				// Each trigger is scheduled in its own try block, so one failure does not stop the
				// others. For activity types other than catchtimer or catchconditional,
				// scheduleNormalFlowJob throws UnsupportedOperationException, and that exception
				// is also caught and logged here.
				try {
					scheduleNormalFlowJob(activityModel, activityInstance,
							trigger);				
				} catch (Exception e) {
					log.error(new StringBuffer(
							"Unable to schedule the quartz trigger '")
							.append(trigger).append("' for the activity '")
							.append(getLogName(activityModel, getActivityInstanceOid(activityInstance)))
							.append("'").toString(), e);
				}
			}

			// subscribe for all boundary event timer and conditional
			Iterator beIt = activityModel.getBoundaryEvents().iterator();
			while (beIt.hasNext()) {
				BoundaryEvent boundaryEventModel = (BoundaryEvent) beIt.next();
				triggersIt = boundaryEventModel.getTriggers().iterator();
				while (triggersIt.hasNext()) {
					Trigger trigger = (Trigger) triggersIt.next();
					try {
						// Boundary event triggers are scheduled against the boundary event model,
						// so the group comes from the event's type and the context carries its
						// boundaryEventId.
						scheduleNormalFlowJob(boundaryEventModel,
								activityInstance, trigger);
					} catch (Exception e) {
						log.error(new StringBuffer(
								"Unable to schedule the quartz trigger '")
								.append(trigger).append("' for the boundary event '")
								.append(boundaryEventModel)
								.append("' on the activity '")
								.append(getLogName(activityModel, getActivityInstanceOid(activityInstance)))
								.append("'").toString(), e);
					}
				}
			}
		}
	}
	
	public void scheduleNormalFlowJob(Activity activityModel,
			Object activityInstance, Trigger trigger) throws RTXException {
		// Only catchtimer and catchconditional models have a job group. Any other type is rejected
		// before a job is created.
		String groupName = intermediateGroup(activityModel.getType());
		if (groupName == null) {
			throw new UnsupportedOperationException("The activity '" + activityModel + "' cannot be scheduled");
		}
		Map context = new HashMap();
		// boundaryEventId is added only for boundary events, which lets NormalFlowJob tell an
		// event on an activity from a catch activity itself.
		if (activityModel instanceof BoundaryEvent) {
			context.put("boundaryEventId", activityModel.getId());
		}
		Object activityInstanceOid = getActivityInstanceOid(activityInstance);
		context.put("activityInstanceOid", activityInstanceOid);		
		// The job name is the model id, "_", the activity instance OID, "_", then the trigger's index
		// among the model's triggers (id "T1", OID 42, first trigger gives "T1_42_0"), so each trigger
		// gets its own job. cancelActivityJobs builds the same names, so both formats must stay
		// identical or jobs cannot be cancelled.
		String jobName = new StringBuffer()
							.append(activityModel.getId())
							.append("_")
							.append(BeanHelper.asString(activityInstanceOid))
							.append("_")
							.append(activityModel.getTriggers().indexOf(trigger))
							.toString();
		String cronExp = trigger.getCronExpression();
		// A blank cron expression means a one-shot trigger at a computed time, and a non-blank one
		// is passed on as a recurring cron schedule.
		if (StringUtils.isBlank(cronExp)) {
			// The catch time is computed by the trigger from the activity's ready time, active
			// time or the current time, as chosen by getActiveTimestamp.
			Timestamp triggerTimestamp = trigger
					.getCatchTimestamp(getActiveTimestamp(activityInstance));
			// A one-shot trigger whose catch time is not after the current time is scheduled to
			// run at once.
			quartzService.scheduleRuntimeJob(jobName, NormalFlowJob.class,
					triggerTimestamp.getTime() > System.currentTimeMillis() ? triggerTimestamp : "NOW",
					groupName, context);
		} else {
			quartzService.scheduleRuntimeJob(jobName, NormalFlowJob.class,
					cronExp, groupName, context);
		}
		if(log.isDebugEnabled()) {
			log.debug(new StringBuffer("Normal flow job scheduled '")
					.append(jobName).append("' for '").append(activityModel)
					.append("[OID:").append(BeanHelper.asString(activityInstanceOid))
					.append("]'").toString());
		}

	}

	
	/**
	 * Prefers the ready timestamp and falls back to the active timestamp. If both are null it uses
	 * now(), so a trigger is never computed from a null base time.
	 */
	private Timestamp getActiveTimestamp(Object activityInstance) throws RTXException {
		Timestamp ts = (Timestamp) getAttributeValue(activityInstance,
				"activityInstanceReadyTimestamp");
		if (ts == null) {
			ts = (Timestamp) getAttributeValue(activityInstance,
					"activityInstanceActiveTimestamp");
		}
		if (ts == null) {
			return now();
		} else {
			return ts;
		}
	}
	
	/**
	 * Cancels every job in both start groups at once, across all processes and activity types.
	 */
	public void cancelStartProcessJobs() throws RTXException {
		log.debug("Cancel all start process jobs");
		quartzService
		.cancelRuntimeJobs("BP_START_TIMERS_GROUP");
		quartzService
				.cancelRuntimeJobs("BP_START_CONDITIONALS_GROUP");		
	}

	/**
	 * Cancels every normal flow job in both intermediate groups, across all activity instances.
	 */
	public void cancelNormalFlowJobs() throws RTXException {
		log.debug("Cancel all normal flow jobs");
		quartzService
		.cancelRuntimeJobs("BP_INTERMEDIATE_CONDITIONALS_GROUP");
		quartzService
				.cancelRuntimeJobs("BP_INTERMEDIATE_TIMERS_GROUP");
	}
	
}
