package com.cyderex.units.bpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNotNull;
import static com.cyderex.units.bpm.ProcessModel.query;
import static com.cyderex.units.bpm.ProcessModel.sql;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.units.bpm.core.ActivityInstanceContext;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.Scheduler;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Trigger;

/**
 * PostgreSQL (TEST_PG_*): a process (start event, one task with a module, end event) starts through the process
 * unit and its task is completed through the process unit's normal flow; the metadata rows (process, activity types,
 * sequence flows, the user and the group of the activity types) are inserted here. A user outside the groups of the
 * start event is refused. A metadata update relinks a task of two groups; an event after a loop of manual tasks loads
 * as a start event; the flows through manual tasks take the names of their own last connectors. The model's gateway,
 * which no flow reaches, gets its rows in the gateway unit's case only; its Loop process, which leads back into its
 * start event, is only synchronized, and refused. Each trigger of an intermediate timer gets its own Quartz job; an
 * activity instance's context keeps values with its separators.
 */
public class ProcessRuntimeTest {

	@ClassRule public static final ExternalResource XPATH_NAMESPACES = ProcessModel.keepXPathNamespaces();

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final String t = "bpm_t" + Long.toString(System.nanoTime(), 36) + "_";
	private Connection db;
	private DefaultRTXManager rtx;

	@Before
	public void setUp() throws Exception {
		String url = System.getenv("TEST_PG_URL");
		assumeNotNull(url);
		db = DriverManager.getConnection(url, System.getenv("TEST_PG_USER"), System.getenv("TEST_PG_PASSWORD"));
		ProcessModel.writeModel(tmp.getRoot(), t);
		ProcessModel.writeHibernate(tmp.getRoot(), "");
		write("WEB-INF/bp/orders.xml", "<Project uuid='orders'><Pool id='pool1' uuid='p' name='Orders'><Lane id='lane1' uuid='l' name='Clerks'>"
			+ "<StartEvent id='start' uuid='s'><FlowConnector id='f1' to='check'/></StartEvent>"
			+ "<Task id='check' uuid='c' name='Check order' moduleId='mod1'><FlowConnector id='f2' to='end'/></Task>"
			+ "<EndEvent id='end' uuid='e'/><ExclusiveGateway id='route' uuid='g' name='Route'><Parameter id='qty' uuid='n' name='Quantity' type='integer'/>"
			+ "<FlowConnector id='f8' to='end'/></ExclusiveGateway></Lane></Pool><Pool id='pool2' uuid='q' name='Restock'><Lane id='lane2' uuid='m' name='Stock'>"
			+ "<StartEvent id='start2' uuid='s2'><FlowConnector id='f3' to='throw'/></StartEvent><IntermediateThrowingSignal id='throw' uuid='t' signal='stock'>"
			+ "<FlowConnector id='f4' to='svc'/></IntermediateThrowingSignal><Task id='svc' uuid='v' name='Order stock' execution='serviceExecution'"
			+ " moduleId='done'><FlowConnector id='f5' to='end2'/></Task><EndSignal id='end2' uuid='e2' signal='stock'/></Lane></Pool><Pool id='pool3' uuid='r'"
			+ " name='Count'><Lane id='lane3' uuid='d' name='Desk'><StartSignal id='start3' uuid='s3' signal='stock'><FlowConnector id='f6' to='end3'/></StartSignal>"
			+ "<EndEvent id='end3' uuid='e3'/></Lane></Pool><Pool id='pool4' uuid='u' name='Picking'><Lane id='lane4' uuid='o' name='Pickers'>"
			+ "<StartEvent id='start4' uuid='s4'><FlowConnector id='f7' to='pick'/></StartEvent><Task id='pick' uuid='k' name='Pick' moduleId='mod1'"
			+ " distributionPolicy='balanced'/></Lane></Pool><Pool id='pool5' uuid='b' name='Loop'><Lane id='lane5' uuid='w' name='Desk'>"
			+ "<StartEvent id='start5' uuid='s5'><FlowConnector id='f9' to='again'/></StartEvent><Task id='again' uuid='a' name='Again'>"
			+ "<FlowConnector id='f10' to='start5'/></Task></Lane></Pool></Project>");
		write("WEB-INF/sig/Stock.xml", "<Signal uuid='stock'/>");
		write("WEB-INF/descr/_bpm.xml", "<BPM class='com.cyderex.units.bpm.core.BPManager'><Model><BPMFile path='WEB-INF/bp/orders.xml'/>"
			+ "<SignalFile path='WEB-INF/sig/Stock.xml'/></Model><Queries>" + ProcessModel.QUERIES + "</Queries></BPM>");
		for (String[] unit : new String[][] {{"startOrder", "startProcess</Mode><StartEvent>orders.s</StartEvent>"}, {"done", "normalFlow</Mode>"},
				{"startRestock", "startProcess</Mode><StartEvent>orders.s2</StartEvent>"}, {"startPick", "startProcess</Mode><StartEvent>orders.s4</StartEvent>"}})
			write("WEB-INF/descr/" + unit[0] + ".xml", "<Unit class='com.cyderex.units.bpm.services.ProcessUnitService'>"
				+ "<OnFailRemoveTaskOid>false</OnFailRemoveTaskOid><Mode>" + unit[1] + "</Unit>");
		rtx = manager();
		rtx.getService("_bpm"); // its database gets the tables
		sql(db, "INSERT INTO " + t + "Process (processOid, processUUID, processName) VALUES (1, 'orders.p', 'Orders')",
			"INSERT INTO " + t + "ActivityType (activityTypeOid, activityTypeUUID, activityTypeId, activityTypeName, activityTypeType, activityType2Process)"
				+ " VALUES (10, 'orders.s', 'start', 'Start', 'startevent', 1), (11, 'orders.c', 'check', 'Check order', 'task', 1),"
				+ " (12, 'orders.e', 'end', 'End', 'endevent', 1)",
			"INSERT INTO " + t + "SequenceFlow (sequenceFlowOid, nextSequenceFlow2PreviousActivityType, previousSequenceFlow2NextActivityType)"
				+ " VALUES (20, 10, 11), (21, 11, 12)",
			"INSERT INTO " + t + "Group (groupOID, groupName) VALUES (40, 'clerks')",
			"INSERT INTO " + t + "User (userOID, userName, User2DefaultGroup) VALUES (30, 'ann', 40)",
			"INSERT INTO " + t + "User2Group (a, b) VALUES (30, 40)", "INSERT INTO " + t + "activityType2Groups (a, b) VALUES (10, 40), (11, 40)");
	}

	@After
	public void tearDown() throws Exception {
		if (rtx != null) rtx.stop();
		if (db == null) return;
		ProcessModel.drop(db, t);
	}

	@Test
	public void aProcessStartsAndItsFirstTaskCompletes() throws Exception {
		Map ctx = new HashMap(Map.of("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE)), session = new HashMap(Map.of("UserCtxParam", "30", "GroupCtxParam", "40"));
		// the user who started the process is sent to the module of its first task
		assertEquals("forward.mod1", run("startOrder", ctx, session).getResultCode());
		assertEquals("[active]", query(db, "SELECT processInstanceStatus FROM " + t + "ProcessInstance"));
		assertEquals("[10 completed 30, 11 active 30]", query(db, "SELECT activityInstance2ActivityType || ' ' || activityInstanceStatus || ' ' || "
			+ "activityInstance2User FROM " + t + "ActivityInstance ORDER BY 1"));
		assertEquals(query(db, "SELECT activityInstanceOid FROM " + t + "ActivityInstance WHERE activityInstance2ActivityType = 11"),
			"[" + ctx.get("task.oid") + "]");

		assertEquals("success", run("done", ctx, session).getResultCode());
		assertEquals("[10 completed, 11 completed, 12 completed]", query(db, "SELECT activityInstance2ActivityType || ' ' || activityInstanceStatus FROM "
			+ t + "ActivityInstance ORDER BY 1"));
		assertEquals("[completed]", query(db, "SELECT processInstanceStatus FROM " + t + "ProcessInstance"));
	}

	@Test
	public void theActivityParametersUnitGivesTheNextActivityTypesOfTheTask() throws Exception {
		write("WEB-INF/descr/params.xml", "<Unit class='com.cyderex.units.bpm.services.ActivityParametersUnitService'>"
			+ "<OnFailRemoveTaskOid>false</OnFailRemoveTaskOid><RetrieveNextTypes>true</RetrieveNextTypes></Unit>");
		Map ctx = new HashMap(Map.of("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE)), session = new HashMap(Map.of("UserCtxParam", "30", "GroupCtxParam", "40"));
		run("startOrder", ctx, session);
		// the task's next activity type is the end event
		assertArrayEquals(new Object[] {12}, (Object[]) run("params", new HashMap(Map.of("task.oid", ctx.get("task.oid"))), session).get("nextActivityTypeOids"));
	}

	@Test
	public void theGatewayUnitTakesSeveralValuesOfAnIntegerParameter() throws Exception {
		write("WEB-INF/descr/route.xml", "<Unit class='com.cyderex.units.bpm.services.GatewayUnitService'><GatewayParameter id='qty' name='Quantity'/></Unit>");
		sql(db, "INSERT INTO " + t + "ActivityType (activityTypeOid, activityTypeUUID, activityTypeId, activityTypeType, activityType2Process)"
				+ " VALUES (13, 'orders.g', 'route', 'exclusivegateway', 1)",
			"INSERT INTO " + t + "SequenceFlow (sequenceFlowOid, nextSequenceFlow2PreviousActivityType, previousSequenceFlow2NextActivityType) VALUES (22, 13, 12)",
			"INSERT INTO " + t + "ProcessInstance (processInstanceOid, processInstanceStatus, processInstance2Process) VALUES (50, 'active', 1)",
			"INSERT INTO " + t + "ActivityInstance (activityInstanceOid, activityInstanceStatus, activityInstance2ProcessInstance, activityInstance2ActivityType)"
				+ " VALUES (60, 'active', 50, 13)");
		// the request gives the gateway's integer parameter two values
		ExtendedOperationUnitBean bean = run("route", new HashMap(Map.of("task.oid", "60", "route.qty", new String[] {"1", "2"})), new HashMap());
		assertArrayEquals(new Object[] {12}, (Object[]) bean.get("nextActivityTypesOids"));
	}

	@Test
	public void theProcessManagerRunsAgainAfterAFailedSynchronization() throws Exception {
		write("WEB-INF/descr/sync.xml", "<Unit class='com.cyderex.units.bpm.services.MetadataUnitService'><Mode>synchronizeMetadata</Mode></Unit>");
		BPManager bpm = (BPManager) rtx.getService("_bpm");
		bpm.start(new HashMap());
		// the Loop process leads back into its start event, which the synchronization refuses
		ExtendedOperationUnitBean bean = run("sync", new HashMap(Map.of("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE, "sync.processUUIDs", "orders.b")), new HashMap());
		assertEquals("error", bean.getResultCode());
		assertTrue(bpm.isRunning());
	}

	@Test
	public void aUserOutsideTheStartEventsGroupsCannotStartTheProcess() throws Exception {
		sql(db, "INSERT INTO " + t + "Group (groupOID, groupName) VALUES (41, 'guests')", "INSERT INTO " + t + "User (userOID, userName) VALUES (31, 'bob')",
			"INSERT INTO " + t + "User2Group (a, b) VALUES (31, 41)");
		try {
			run("startOrder", new HashMap(Map.of("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE)), new HashMap(Map.of("UserCtxParam", "31", "GroupCtxParam", "41")));
			fail("started");
		} catch (RTXException e) {
			assertTrue(e.getCause() instanceof RTXPermissionException);
		}
		assertEquals("[]", query(db, "SELECT processInstanceStatus FROM " + t + "ProcessInstance"));
	}

	@Test
	public void theSignalsThrownAroundAServiceTaskAreBroadcast() throws Exception {
		sql(db, "INSERT INTO " + t + "Process (processOid, processUUID, processName) VALUES (2, 'orders.q', 'Restock'), (3, 'orders.r', 'Count')",
			"INSERT INTO " + t + "ActivityType (activityTypeOid, activityTypeUUID, activityTypeId, activityTypeName, activityTypeType, activityType2Process)"
				+ " VALUES (13, 'orders.s2', 'start2', 'Start', 'startevent', 2), (14, 'orders.t', 'throw', 'Throw', 'throwsignal', 2),"
				+ " (15, 'orders.v', 'svc', 'Order stock', 'task', 2), (16, 'orders.e2', 'end2', 'End', 'endsignal', 2),"
				+ " (17, 'orders.s3', 'start3', 'Start', 'startsignal', 3), (18, 'orders.e3', 'end3', 'End', 'endevent', 3)",
			"INSERT INTO " + t + "SequenceFlow (sequenceFlowOid, nextSequenceFlow2PreviousActivityType, previousSequenceFlow2NextActivityType)"
				+ " VALUES (22, 13, 14), (23, 14, 15), (24, 15, 16), (25, 17, 18)", "INSERT INTO " + t + "activityType2Groups (a, b) VALUES (13, 40)");
		run("startRestock", new HashMap(Map.of("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE)), new HashMap(Map.of("UserCtxParam", "30", "GroupCtxParam", "40")));
		// the signal thrown before the service task and the one of the end event after it each start a process "Count"
		String counted = "SELECT processInstanceStatus FROM " + t + "ProcessInstance WHERE processInstance2Process = 3";
		for (int i = 0; i < 40 && !query(db, counted).equals("[completed, completed]"); i++) Thread.sleep(250);
		assertEquals("[completed, completed]", query(db, counted));
	}

	@Test
	public void aBalancedTaskGoesToTheUserWithTheFewestReadyAndActiveTasks() throws Exception {
		sql(db, "INSERT INTO " + t + "Process (processOid, processUUID, processName) VALUES (4, 'orders.u', 'Picking')",
			"INSERT INTO " + t + "ActivityType (activityTypeOid, activityTypeUUID, activityTypeId, activityTypeName, activityTypeType, activityType2Process)"
				+ " VALUES (19, 'orders.s4', 'start4', 'Start', 'startevent', 4), (20, 'orders.k', 'pick', 'Pick', 'task', 4)",
			"INSERT INTO " + t + "SequenceFlow (sequenceFlowOid, nextSequenceFlow2PreviousActivityType, previousSequenceFlow2NextActivityType) VALUES (26, 19, 20)",
			"INSERT INTO " + t + "User (userOID, userName) VALUES (31, 'bob')", "INSERT INTO " + t + "User2Group (a, b) VALUES (31, 40)",
			"INSERT INTO " + t + "activityType2Groups (a, b) VALUES (19, 40), (20, 40)",
			"INSERT INTO " + t + "ProcessInstance (processInstanceOid, processInstanceStatus, processInstance2Process) VALUES (50, 'active', 4)",
			// ann has 3 ready and 3 active picks, bob 5 active ones
			"INSERT INTO " + t + "ActivityInstance (activityInstanceOid, activityInstanceStatus, activityInstance2User, activityInstance2Group, "
				+ "activityInstance2ProcessInstance, activityInstance2ActivityType) SELECT g, CASE WHEN g < 63 THEN 'ready' ELSE 'active' END, "
				+ "CASE WHEN g < 66 THEN 30 ELSE 31 END, 40, 50, 20 FROM generate_series(60, 70) g");
		run("startPick", new HashMap(Map.of("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE)), new HashMap(Map.of("UserCtxParam", "30", "GroupCtxParam", "40")));
		assertEquals("[31]", query(db, "SELECT activityInstance2User FROM " + t + "ActivityInstance WHERE activityInstanceOid > 70 AND activityInstance2ActivityType = 20"));
	}

	@Test
	public void updatingTheMetadataRelinksATaskOfTwoGroups() throws Exception {
		sql(db, "INSERT INTO " + t + "Group (groupOID, groupName) VALUES (41, 'seniors')", "INSERT INTO " + t + "activityType2Groups (a, b) VALUES (11, 41)",
			"UPDATE " + t + "Process SET processVersion = 'old'");
		((BPManager) rtx.getService("_bpm")).updateMetadata(new String[] {"orders.p"}, false, 0, new HashMap());
		// the task keeps only the group of its lane's role (the lane's own, named after it)
		assertEquals("[Clerks]", query(db, "SELECT groupName FROM " + t + "Group, " + t + "activityType2Groups WHERE b = groupOID AND a = 11"));
	}

	@Test
	public void anEventAfterALoopOfManualTasksBecomesAStartEvent() throws Exception {
		rtx.stop();
		write("WEB-INF/bp/orders.xml", "<Project uuid='orders'><Pool id='pool1' uuid='p' name='Orders'><Lane id='lane1' uuid='l' name='Clerks'>"
			+ "<Task id='a' uuid='a' execution='manualExecution'><FlowConnector id='f1' to='b'/><FlowConnector id='f2' to='x'/></Task>"
			+ "<Task id='b' uuid='b' execution='manualExecution'><FlowConnector id='f3' to='a'/></Task><IntermediateEvent id='x' uuid='x'/></Lane></Pool></Project>");
		rtx = manager();
		assertEquals("startevent", ((Activity) ((BPManager) rtx.getService("_bpm")).getBPModel().getBPMNode("orders.x")).getType());
	}

	@Test
	public void eachFlowThroughManualTasksTakesItsLastConnectorsName() throws Exception {
		rtx.stop();
		write("WEB-INF/bp/orders.xml", "<Project uuid='orders'><Pool id='pool1' uuid='p' name='Orders'><Lane id='lane1' uuid='l' name='Clerks'>"
			+ "<ExclusiveGateway id='g' uuid='g'><FlowConnector id='f1' to='m1'/><FlowConnector id='f2' to='m2'/></ExclusiveGateway>"
			+ "<Task id='m1' uuid='m1' execution='manualExecution'><FlowConnector id='f3' to='t' name='one'/></Task>"
			+ "<Task id='m2' uuid='m2' execution='manualExecution'><FlowConnector id='f4' to='t' name='two'/></Task><Task id='t' uuid='t'/></Lane></Pool></Project>");
		rtx = manager();
		TreeSet names = new TreeSet();
		for (Object fc : ((BPManager) rtx.getService("_bpm")).getBPModel().getProcess("orders.p").getFlowConnectors())
			names.add(((FlowConnector) fc).getLabel());
		assertEquals("[one, two]", names.toString());
	}

	@Test
	public void eachTriggerOfATimerGetsItsOwnJob() throws Exception {
		rtx.stop();
		write("WEB-INF/bp/orders.xml", "<Project uuid='orders'><Pool id='pool1' uuid='p' name='Orders'><Lane id='lane1' uuid='l' name='Clerks'>"
			+ "<StartEvent id='start' uuid='s'><FlowConnector id='f1' to='wait'/></StartEvent><IntermediateCatchingTimer id='wait' uuid='w' hours='1'>"
			+ "<Trigger id='later' hours='2'/><FlowConnector id='f2' to='end'/></IntermediateCatchingTimer><EndEvent id='end' uuid='e'/></Lane></Pool></Project>");
		rtx = manager();
		BPManager bpm = (BPManager) rtx.getService("_bpm");
		Activity wait = (Activity) bpm.getBPModel().getBPMNode("orders.w");
		Map instance = new HashMap(Map.of("activityInstanceOid", 7, "activityInstanceReadyTimestamp", new Timestamp(System.currentTimeMillis())));
		Scheduler scheduler = new Scheduler(bpm);
		// the Trigger element and the timer's own trigger each get a job; a job left behind by the cancel would refuse the same job again
		for (int round = 0; round < 2; round++) {
			for (Object trigger : wait.getTriggers()) scheduler.scheduleNormalFlowJob(wait, instance, (Trigger) trigger);
			scheduler.cancelActivityJobs(wait, instance);
		}
	}

	@Test
	public void anActivityInstanceContextValueWithItsSeparatorsReadsBackWhole() throws Exception {
		BPManager bpm = (BPManager) rtx.getService("_bpm");
		Session session = bpm.getHibernateService().getSessionFactory().openSession();
		try {
			ExecutionContext ctx = new ExecutionContext(new HashMap(), new HashMap(), session, bpm);
			Map instance = new HashMap();
			new ActivityInstanceContext(instance, ctx).set("PU", "a|b=c").store();
			assertEquals("a|b=c", new ActivityInstanceContext(instance, ctx).getStringValue("PU"));
		} finally {
			session.close();
		}
	}

	private DefaultRTXManager manager() throws Exception {
		return new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
	}

	private ExtendedOperationUnitBean run(String unit, Map ctx, Map session) throws Exception {
		return (ExtendedOperationUnitBean) ((RTXOperationUnitService) rtx.getService(unit)).execute(ctx, session);
	}

	private void write(String path, String text) throws Exception {
		ProcessModel.write(tmp.getRoot(), path, text);
	}
}
