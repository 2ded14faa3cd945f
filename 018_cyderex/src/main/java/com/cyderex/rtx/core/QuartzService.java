/*
 * Builds and starts one in-memory Quartz scheduler per service instance and maps the Job elements
 * of its descriptor to Quartz jobs. The constructor sets default properties, lets descriptor
 * properties override them, registers itself in the scheduler context, starts the scheduler,
 * schedules every cron trigger and finally fires the startup event. Jobs without a class run
 * through ChainJob, which fetches this service from the scheduler context and calls runJob, so
 * that entry must be in place before anything fires. Session and login callbacks go through fire,
 * which either runs a job in the caller's thread or schedules it to start now; scheduled instances
 * live in the RUNTIME_JOBS group.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The Quartz scheduler of the application (service "_quartz"). Its descriptor gives the
 * scheduler properties and the jobs of the model:
 *
 * <pre>
 * &lt;Quartz&gt;
 *   &lt;Property name="org.quartz.threadPool.threadCount"&gt;3&lt;/Property&gt;
 *   &lt;Job id="job1" class="app.jobs.Job1" event="sessionCreate"/&gt;
 *   &lt;Job id="job2"&gt;
 *     &lt;Trigger id="trg1" cron="0 30 8 * * ?"/&gt;
 *     &lt;Trigger id="trg2" event="startup"/&gt;
 *     &lt;Trigger id="trg3" event="sessionCreate" sync="true"/&gt;
 *   &lt;/Job&gt;
 * &lt;/Quartz&gt;
 * </pre>
 *
 * A job without a class is a job of the model: its service (descriptor "&lt;id&gt;.xml", an
 * {@link OperationModuleService} that starts at its Init Job unit) runs, with the values the job
 * was scheduled with as its operation context ({@link ChainJob}). A trigger with a cron expression
 * schedules its job when the scheduler starts; the event "startup" runs it then. A job or trigger
 * with an event (sessionCreate, sessionDestroy, userLogin, userLogout) runs
 * the job at once when that event happens, with the values of the session context as its data;
 * with sync="true" in the thread of the event, on the session context itself. Jobs run by the
 * scheduler find this service in the scheduler context under "com.cyderex.rtx.QUARTZ_SERVICE".
 */
public class QuartzService extends AbstractService {

	/**
	 * All instances this service schedules by job id go into this group; the one-argument cancel,
	 * getJobDetail and getTriggers look only here.
	 */
	private static final String RUNTIME_GROUP = "RUNTIME_JOBS";

	/** The key of the job's id in the data of its instances. */
	private static final String JOB_ID = "com.cyderex.rtx.JOB_ID";

	private final Scheduler scheduler;

	/**
	 * Job id to Job element; being a HashMap, cron scheduling and event firing follow no fixed
	 * order, and a repeated id keeps only the last element.
	 */
	private final Map jobs = new HashMap();

	/**
	 * Serial part of generated instance names; changed only while holding the lock on this.
	 */
	private int counter;

	public QuartzService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		Properties props = new Properties();
		// The identity hash gives each service its own scheduler name, since StdSchedulerFactory
		// hands back an existing scheduler registered under the same name.
		props.setProperty("org.quartz.scheduler.instanceName", "cyderex_" + System.identityHashCode(this));
		props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		props.setProperty("org.quartz.threadPool.threadCount", "3");
		props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		// Set after the defaults, so a Property such as org.quartz.threadPool.threadCount replaces
		// the default of 3.
		for (Iterator it = descr.elements("Property").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			props.setProperty(p.attributeValue("name"), p.getTextTrim());
		}
		for (Iterator it = descr.elements("Job").iterator(); it.hasNext();) {
			Element j = (Element) it.next();
			jobs.put(j.attributeValue("id"), j);
		}
		try {
			scheduler = new StdSchedulerFactory(props).getScheduler();
			// Registered before start, so a job that fires at once already finds this service.
			scheduler.getContext().put("com.cyderex.rtx.QUARTZ_SERVICE", this);
			scheduler.start();
		} catch (SchedulerException e) {
			throw new RTXException("Could not start the scheduler", e);
		}
		for (Iterator it = jobs.values().iterator(); it.hasNext();) {
			Element j = (Element) it.next();
			for (Iterator t = j.elements("Trigger").iterator(); t.hasNext();) {
				Element trigger = (Element) t.next();
				if (trigger.attributeValue("cron") != null) {
					// named by the trigger: the one a job store kept from an earlier start is replaced
					String name = j.attributeValue("id") + "_" + trigger.attributeValue("id");
					cancelRuntimeJob(name);
					schedule(name, j.attributeValue("id"), trigger.attributeValue("cron"), null);
				}
			}
		}
		// Startup triggers get an empty session context; a sync startup trigger runs in the
		// constructor's thread, and its failure makes construction fail.
		fire("startup", new HashMap());
	}

	private Class jobClass(String jobId) throws RTXException {
		// Throws for an id not in the descriptor; a Job without a class runs as ChainJob, while a
		// named class must be loadable by Class.forName.
		Element j = (Element) jobs.get(jobId);
		if (j == null) {
			throw new RTXException("Unknown job '" + jobId + "'");
		}
		if (j.attributeValue("class") == null) {
			return ChainJob.class;
		}
		try {
			return Class.forName(j.attributeValue("class"));
		} catch (ClassNotFoundException e) {
			throw new RTXException("Class of job '" + jobId + "' not found", e);
		}
	}

	/**
	 * Schedules an instance of a job of the model.
	 *
	 * @return the name of the job instance
	 */
	public String scheduleRuntimeJob(String jobId, String cronExpression, Map parameters) throws RTXException {
		String name;
		synchronized (this) {
			// Counter and clock make the name, for example job1_3_ followed by the milliseconds;
			// the lock keeps two calls in the same millisecond apart.
			name = jobId + "_" + (++counter) + "_" + System.currentTimeMillis();
		}
		schedule(name, jobId, cronExpression, parameters);
		return name;
	}

	private void schedule(String name, String jobId, Object when, Map parameters) throws RTXException {
		// The caller's parameters are copied, not changed; JOB_ID is put last and replaces a
		// parameter under that key.
		Map data = new HashMap();
		if (parameters != null) {
			data.putAll(parameters);
		}
		data.put(JOB_ID, jobId);
		scheduleRuntimeJob(name, jobClass(jobId), when, RUNTIME_GROUP, data);
	}

	/** Runs the service of a job of the model on the contexts. */
	private void runJob(String jobId, Map operationContext, Map sessionContext) throws RTXException {
		// The job's id is also the id of its service, which runs with the given contexts.
		getManager().getOperationUnitService(jobId).execute(operationContext, sessionContext);
	}

	/** The Quartz job of a job of the model: the job's service runs on the instance's data. */
	public static class ChainJob implements Job {
		public void execute(JobExecutionContext context) throws JobExecutionException {
			try {
				QuartzService quartz = (QuartzService) context.getScheduler().getContext().get("com.cyderex.rtx.QUARTZ_SERVICE");
				// Copied so that removing JOB_ID leaves the stored job data as it was.
				Map data = new HashMap(context.getMergedJobDataMap());
				// Arguments are evaluated left to right, so JOB_ID is gone before the second copy
				// is made; operation and session context start equal but are separate maps.
				quartz.runJob((String) data.remove(JOB_ID), data, new HashMap(data));
			} catch (Exception e) {
				// Any failure, including a missing service in the scheduler context, reaches
				// Quartz as a JobExecutionException.
				throw new JobExecutionException(e);
			}
		}
	}

	/**
	 * @param when "NOW", a {@link Date}, or a cron expression
	 */
	public void scheduleRuntimeJob(String name, Class jobClass, Object when, String group, Map data)
			throws RTXException {
		JobDetail detail = new JobDetail(name, group, jobClass);
		if (data != null) {
			detail.getJobDataMap().putAll(data);
		}
		Trigger trigger;
		try {
			// Null or "NOW" fires once immediately, and a Date fires once at that time; anything
			// else is taken as a cron expression through toString. Job and trigger share the name
			// and group.
			if (when == null || "NOW".equals(when)) {
				trigger = new SimpleTrigger(name, group, new Date());
			} else if (when instanceof Date) {
				trigger = new SimpleTrigger(name, group, (Date) when);
			} else {
				trigger = new CronTrigger(name, group, when.toString());
			}
			// Quartz refuses a job whose name already exists in the group, which surfaces here as
			// an RTXException; this is why cron triggers are cancelled by name before being
			// scheduled.
			scheduler.scheduleJob(detail, trigger);
		} catch (ParseException e) {
			throw new RTXException("Wrong cron expression '" + when + "'", e);
		} catch (SchedulerException e) {
			throw new RTXException("Could not schedule job " + name, e);
		}
	}

	public void cancelRuntimeJob(String jobInstanceId) throws RTXException {
		cancelRuntimeJob(jobInstanceId, RUNTIME_GROUP);
	}

	public void cancelRuntimeJob(String name, String group) throws RTXException {
		try {
			// Deleting removes the job together with its triggers; Quartz returns false for an
			// unknown name instead of failing.
			scheduler.deleteJob(name, group);
		} catch (SchedulerException e) {
			throw new RTXException("Could not cancel job " + name, e);
		}
	}

	public void cancelRuntimeJobs(String group) throws RTXException {
		try {
			// Names are read first and deleted one by one; a failure stops the loop with the
			// earlier jobs already gone.
			String[] names = scheduler.getJobNames(group);
			for (int i = 0; i < names.length; i++) {
				scheduler.deleteJob(names[i], group);
			}
		} catch (SchedulerException e) {
			throw new RTXException("Could not cancel the jobs of " + group, e);
		}
	}

	public JobDetail getJobDetail(String jobInstanceId) throws RTXException {
		try {
			return scheduler.getJobDetail(jobInstanceId, RUNTIME_GROUP);
		} catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}

	public Trigger[] getTriggers(String jobInstanceId) throws RTXException {
		try {
			return scheduler.getTriggersOfJob(jobInstanceId, RUNTIME_GROUP);
		} catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}

	private void fire(String event, Map sessionContext) throws RTXException {
		for (Iterator it = jobs.values().iterator(); it.hasNext();) {
			Element j = (Element) it.next();
			// Selects the Job element itself when its event attribute matches, plus each of its
			// Trigger children that match; each selected node runs the job once, so a job and one
			// of its triggers on the same event run it twice.
			List triggers = j.selectNodes("self::*[@event = '" + event + "'] | Trigger[@event = '" + event + "']");
			for (Iterator t = triggers.iterator(); t.hasNext();) {
				Map data;
				// The snapshot is taken while holding the session context's lock, and each run
				// gets its own map.
				synchronized (sessionContext) {
					data = new HashMap(sessionContext);
				}
				// The sync attribute is read on the selected node. A sync run happens now, in this
				// thread, on the snapshot and the live session context, and its failure reaches
				// the event's caller; otherwise the snapshot becomes the data of an instance
				// started now.
				if ("true".equals(((Element) t.next()).attributeValue("sync"))) {
					runJob(j.attributeValue("id"), data, sessionContext);
				} else {
					scheduleRuntimeJob(j.attributeValue("id"), "NOW", data);
				}
			}
		}
	}

	public void sessionCreate(Map sessionContext) throws RTXException {
		fire("sessionCreate", sessionContext);
	}

	public void sessionAboutToDestroy(Map sessionContext) throws RTXException {
		fire("sessionDestroy", sessionContext);
	}

	public void userLogin(Map sessionContext) throws RTXException {
		fire("userLogin", sessionContext);
	}

	public void userAboutToLogout(Map sessionContext) throws RTXException {
		fire("userLogout", sessionContext);
	}

	public void dispose() {
		try {
			// Passing false returns without waiting for running jobs; a failure is only logged.
			scheduler.shutdown(false);
		} catch (SchedulerException e) {
			logError("Could not stop the scheduler", e);
		}
	}
}
