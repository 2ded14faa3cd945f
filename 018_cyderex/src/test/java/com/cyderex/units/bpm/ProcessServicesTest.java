/*
 * Runs the process application in the web container over PostgreSQL, with tables under a per-test
 * prefix. The @Before method writes the model, a Hibernate property for the interval in seconds
 * and a two-pool project whose start timers fire with the trigger 'startup'. It then writes a BPM
 * descriptor that updates the database on startup and enables SOAP, plus the "done" unit, and
 * restarts. Tests call start with extra action mappings and poll the tables through await() and
 * task(), since Quartz jobs drive the processes asynchronously. @After stops the server and the
 * manager before dropping the tables.
 */
package com.cyderex.units.bpm;

import static com.cyderex.units.bpm.ProcessModel.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.cyderex.rtx.core.QuartzService;
import com.cyderex.struts.WebAppFixture;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.handlers.Scheduler;
import com.cyderex.units.bpm.jobs.BroadcastSignalJob;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Trigger;

/**
 * In the container (PostgreSQL, TEST_PG_*): the process servlet brings the process metadata up to date
 * and starts the process manager, whose Quartz jobs start the processes by their timers, run an asynchronous service
 * task, let an intermediate timer pass and a signal complete a waiting task; the servlet serves a process diagram,
 * the task check and the BAM variables; a page shows the process and task names of the EL functions, the BAM
 * statistics of the log and the processes' WSDL.
 */
public class ProcessServicesTest extends WebAppFixture {

	@ClassRule public static final ExternalResource XPATH_NAMESPACES = ProcessModel.keepXPathNamespaces();

	/**
	 * Base-36 nanoTime gives each test instance its own table prefix, for example "bpmcz_" for a
	 * nanoTime of 35.
	 */
	private final String t = "bpmc" + Long.toString(System.nanoTime(), 36) + "_";
	private Connection bpm;

	@Before
	public void processApplication() throws Exception {
		bpm = DriverManager.getConnection(System.getenv("TEST_PG_URL"), System.getenv("TEST_PG_USER"), System.getenv("TEST_PG_PASSWORD"));
		ProcessModel.writeModel(tmp.getRoot(), t);
		// ?1 and ?2 are two timestamps, and the expression yields the seconds between them; from
		// 10:00:00 to 10:00:10 it gives 10, the interval the BAM statistics below use.
		ProcessModel.writeHibernate(tmp.getRoot(), "<property name='cyderex.interval_to_seconds'>extract(epoch from (?2 - ?1))</property>");
		// %1$s serves as the node's id and uuid and inside the trigger and connector ids, and %2$s
		// is the target. format(start, "st", "svc") gives trigger "trst" and connector "fst" to
		// svc.
		String start = "<StartTimer id='%1$s' uuid='%1$s' name='Nightly'><Trigger id='tr%1$s' schedulePolicy='cron' cronExpression='startup'/>"
			+ "<FlowConnector id='f%1$s' to='%2$s'/></StartTimer>";
		// Restock runs the timer st, then the asynchronous service task svc with module done, then
		// the one-second timer wait, then end. Returns runs st2, then the task check with module
		// parcels, then end2.
		write("WEB-INF/bp/shop.xml", "<Project uuid='shop'><Pool id='pool1' uuid='p' name='Restock'><Lane id='lane1' uuid='l' name='Store'>"
			+ String.format(start, "st", "svc") + "<Task id='svc' uuid='svc' name='Order stock' execution='serviceExecution' asyncExec='true'"
			+ " moduleId='done'><FlowConnector id='f2' to='wait'/></Task><IntermediateCatchingTimer id='wait' uuid='w' name='Delivery' seconds='1'>"
			+ "<FlowConnector id='f3' to='end'/></IntermediateCatchingTimer><EndEvent id='end' uuid='e'/></Lane></Pool>"
			+ "<Pool id='pool2' uuid='q' name='Returns'><Lane id='lane2' uuid='m' name='Desk'>" + String.format(start, "st2", "check")
			+ "<Task id='check' uuid='c' name='Check parcel' moduleId='parcels'><FlowConnector id='f5' to='end2'/></Task><EndEvent id='end2' uuid='e2'/></Lane></Pool>"
			+ "</Project>");
		write("WEB-INF/descr/_bpm.xml", "<BPM class='com.cyderex.units.bpm.core.BPManager'><Model><BPMFile path='WEB-INF/bp/shop.xml'/>"
			+ "</Model><Queries>" + ProcessModel.QUERIES + "</Queries><UpdateDatabaseOnStartup>true</UpdateDatabaseOnStartup>"
			+ "<SOAPServices enable='true'/></BPM>");
		unit("done", "bpm.services.ProcessUnitService", "<OnFailRemoveTaskOid>false</OnFailRemoveTaskOid><Mode>normalFlow</Mode>");
		restart();
	}

	@After
	public void dropProcessTables() throws Exception {
		// the application's connections go first: their transactions would keep the tables
		stopServer();
		rtx.stop();
		// The connection is null only if it failed to open, and then there are no tables to drop.
		if (bpm != null) ProcessModel.drop(bpm, t);
	}

	/** The statuses of the process's activity instances, in their order, once the process has the status (10 s at most). */
	private String await(String process, String status) throws Exception {
		// A FROM and WHERE fragment joining instances to their process by name, reused by both
		// queries below.
		String instance = t + "ProcessInstance pi, " + t + "Process p WHERE pi.processInstance2Process = p.processOid AND p.processName = '"
			+ process + "'";
		// Polls every 250 ms at most 40 times. On a timeout the statuses are still returned, so
		// the assertion shows how far the process got.
		for (int i = 0; i < 40 && query(bpm, "SELECT 1 FROM " + instance + " AND pi.processInstanceStatus = '" + status + "'").equals("[]"); i++)
			Thread.sleep(250);
		// Ordering by instance oid lists the activities in the order they were created.
		return query(bpm, "SELECT at.activityTypeId || ' ' || ai.activityInstanceStatus FROM " + t + "ActivityInstance ai, " + t + "ActivityType at, "
			+ instance + " AND ai.activityInstance2ProcessInstance = pi.processInstanceOid AND ai.activityInstance2ActivityType = at.activityTypeOid"
			+ " ORDER BY ai.activityInstanceOid");
	}

	private String task(String id) throws Exception {
		// Drops the brackets of the query result, so one row "[7]" becomes "7"; several rows would
		// give "7, 8".
		return query(bpm, "SELECT ai.activityInstanceOid FROM " + t + "ActivityInstance ai, " + t + "ActivityType at WHERE"
			+ " ai.activityInstance2ActivityType = at.activityTypeOid AND at.activityTypeId = '" + id + "'").replaceAll("[\\[\\]]", "");
	}

	@Test
	public void timerSignalAndAsynchronousTaskJobsRunOnQuartz() throws Exception {
		start("");
		// the start timer's job started both processes; the asynchronous task's job ran its module, the timer's job let it pass
		assertEquals("[st completed, svc completed, wait completed, end completed]", await("Restock", "completed"));
		// Returns stays active because check is a user task left ready.
		assertEquals("[st2 completed, check ready]", await("Returns", "active"));
		((QuartzService) rtx.getService("_quartz")).scheduleRuntimeJob("signal", BroadcastSignalJob.class, "NOW", "SIGNALS",
			Map.of("activityInstanceOid", task("check")));
		assertEquals("[st2 completed, check completed, end2 completed]", await("Returns", "completed"));
	}

	@Test
	public void cancellingAWaitingTimersJobsCancelsItsOwnJob() throws Exception {
		// This uses the manager's model and the trigger of the timer wait directly, with no server
		// start.
		BPManager manager = (BPManager) rtx.getService("_bpm");
		Activity wait = (Activity) manager.getBPModel().getBPMNode("shop.w");
		Trigger trigger = (Trigger) wait.getTriggers().get(0);
		// Instance oid 7 is ready one hour ahead (3600000 ms), so the scheduled job cannot fire
		// during the test.
		Map instance = new HashMap(Map.of("activityInstanceOid", 7, "activityInstanceReadyTimestamp", new Timestamp(System.currentTimeMillis() + 3600000)));
		Scheduler scheduler = new Scheduler(manager);
		scheduler.scheduleNormalFlowJob(wait, instance, trigger);
		scheduler.cancelActivityJobs(wait, instance);
		// a job left behind would refuse the same job again
		scheduler.scheduleNormalFlowJob(wait, instance, trigger);
	}

	@Test
	public void theProcessServletAndThePageHelpers() throws Exception {
		// The stats page passes task.oid and the six BAM parameters from the request to its
		// container, and unit bam computes statistics over that time window.
		write("WEB-INF/descr/stats.xml", "<Page class='com.cyderex.rtx.core.PageService'><Unit id='bam'/><ContainerParameter name='task.oid'/>"
			+ "<ContainerParameter name='bam.beginTs'/><ContainerParameter name='bam.endTs'/><ContainerParameter name='bam.startUUID'/>"
			+ "<ContainerParameter name='bam.endUUID'/><ContainerParameter name='bam.startStatus'/><ContainerParameter name='bam.endStatus'/></Page>");
		unit("bam", "bpm.services.BAMUnitService", "<Type>statistics</Type>");
		jsp("stats.jsp", "<%@ page import='com.cyderex.units.bpm.servlets.WSDLGenerator,com.cyderex.units.bpm.core.BPManager,com.cyderex.rtx.RTXManager' %>"
			+ "<cyderex:Page page='stats'>${bpm:processName(param.pi, '', true, pageContext)}|${bpm:activityName(param['task.oid'], '', pageContext)}|"
			+ "${bpm:pageName(pageContext)}|${bpm:previousActivityName(pageContext)}|${bpm:groupName('nobody', pageContext)}|"
			+ "${bam.count} ${bam.avg} ${bam.min} ${bam.max}|<%= new WSDLGenerator((BPManager) ((RTXManager) application.getAttribute("
			+ "\"com.cyderex.struts.RTX\")).getService(\"_bpm\")).generate(request).asXML() %></cyderex:Page>");
		// Maps /page_stats to the stats page so that stats.do renders the JSP above.
		start("<action-mappings><action path='/page_stats' type='com.cyderex.struts.actions.PageAction' parameter='stats'/></action-mappings>");
		await("Restock", "completed");
		await("Returns", "active");
		// Restock is the only completed instance at this point, since Returns is still active.
		String restock = query(bpm, "SELECT processInstanceOid FROM " + t + "ProcessInstance WHERE processInstanceStatus = 'completed'").replaceAll("[\\[\\]]", "");
		// Two BAM instances go from active to completed in 10 and 20 seconds, giving count 2,
		// average 15, minimum 10 and maximum 20.
		ProcessModel.sql(bpm, "INSERT INTO " + t + "BAMLog VALUES (1, 'shop.p', 'active', '2026-01-01 10:00:00', 1, false),"
			+ " (2, 'shop.p', 'completed', '2026-01-01 10:00:10', 1, false), (3, 'shop.p', 'active', '2026-01-01 11:00:00', 2, false),"
			+ " (4, 'shop.p', 'completed', '2026-01-01 11:00:20', 2, false)");
		// The window spans the whole day of the log rows, and both ends filter on process shop.p
		// with statuses active and completed.
		String page = get("stats.do?pi=" + restock + "&task.oid=" + task("check") + "&bam.beginTs=2026-01-01+00:00:00&bam.endTs=2026-01-02+00:00:00"
			+ "&bam.startUUID=shop.p&bam.endUUID=shop.p&bam.startStatus=active&bam.endStatus=completed").body();
		// the process and task names of the EL functions (the check follows the start timer "Nightly"; the session has no group)
		assertTrue(page, page.startsWith("Restock # " + restock + "|Check parcel|Check parcel|Nightly|nobody|"));
		// the BAM statistics of the intervals of 10 and 20 seconds
		assertTrue(page, page.contains("|2 15.0000000000000000 10.000000 20.000000|<definitions "));
		assertTrue(page, page.contains("<portType name=\"Root_PortType\"><operation name=\"AbortProcess\">")
			&& page.contains("<soap:address location=\"" + base));
		// The diagram is drawn for the Restock instance. Decoding it with ImageIO checks that it
		// is a real image wider than 100 pixels.
		HttpResponse<byte[]> diagram = client().send(HttpRequest.newBuilder(URI.create(base + "bpm/diagram.png?processInstanceOid=" + restock)).build(),
			HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/png", diagram.headers().firstValue("Content-Type").get());
		assertTrue(ImageIO.read(new ByteArrayInputStream(diagram.body())).getWidth() > 100);
		// The check of the task's user data answers "up-to-date".
		assertEquals("up-to-date", get("bpm/checkUserData.service?task.oid=" + task("check")).body());
		String bam = get("bpm/BAMVariables.xml").body();
		assertTrue(bam, bam.contains("<Variable name=\"Restock\" type=\"process\"><Start><UUID>shop.p</UUID><Status>active</Status></Start>"));
	}

	@Test
	public void theProcessServletDrawsTheDiagramOfAProcessByItsUUID() throws Exception {
		// Only the Returns process is awaited, the process the diagram is then requested for by
		// uuid.
		start("");
		await("Returns", "active");
		// "shop.q" is the project uuid followed by the uuid of the Returns pool.
		HttpResponse<byte[]> diagram = client().send(HttpRequest.newBuilder(URI.create(base + "bpm/diagram.png?processUUID=shop.q")).build(),
			HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/png", diagram.headers().firstValue("Content-Type").orElse(null));
		assertTrue(ImageIO.read(new ByteArrayInputStream(diagram.body())).getWidth() > 100);
	}
}
