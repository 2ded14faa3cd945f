package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.SMTPServer;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.core.handlers.Scheduler;
import com.cyderex.units.bpm.lock.DBLockHandler;
import com.cyderex.units.bpm.lock.ILockHandler;
import com.cyderex.units.bpm.lock.MemoryLockHandler;
import com.cyderex.units.bpm.metadata.MetadataStatus;
import com.cyderex.units.bpm.metadata.MetadataUpdater;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BPModel;
import com.cyderex.units.bpm.model.WSModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Runtime service for business processes. The constructor reads the configuration, builds the
 * process model, loads the named queries and picks the lock handler. start() and stop() schedule
 * and cancel the timer jobs.
 */
public class BPManager extends AbstractService {

	/**
	 * This is the key that the static get(RTXManager) looks up, with a cast of the registered
	 * service to BPManager.
	 */
	public static final String RTX_KEY = "_bpm";

	private boolean minimizeStatusTimestamps;
	private boolean forwardUserToParallelBranch;

	private BPModel bpModel;
	private Map queries = new HashMap();
	private String administrationViewId;
	private String administrationViewName;
	private BPHelper bpHelper;
	private HibernateService hbService;
	private ModelService ms;
	private Scheduler scheduler;
	private ILockHandler lockHandler;
	private SMTPServer smtpServer;
	private boolean prototype = false;
	private boolean updateDatabaseOnStartup = false;
	private boolean clusteredDeploy = false;
	private WSModel wsModel;
	private boolean running = false;
	private Emulator emulator;
	private UserNotifier userNotifier;

	/**
	 * Creates and initializes the BP service
	 * 
	 * @param id
	 *            the service id
	 * @param rtx
	 *            the RTX facade
	 * @param descr
	 *            the configuration xml
	 * @exception RTXException
	 *                if occurs error during the service initialization
	 */
	public BPManager(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		// Both flags are enabled only by the exact string "true". A missing value or any other
		// spelling, including "TRUE", leaves them false.
		minimizeStatusTimestamps = "true".equals(rtx
				.getConfigurationProperties().get("bpm.minimizeStatusTimestamps"));
		
		forwardUserToParallelBranch = "true".equals(rtx
				.getConfigurationProperties().get("bpm.forwardUserToParallelBranch"));
		
		bpHelper = new BPHelper(this);
		ms = rtx.getModelService();
		prototype = "true".equals(descr
				.valueOf("@prototype"));
		updateDatabaseOnStartup = "true".equals(DescriptorHelper.getChildValue(
				descr, "UpdateDatabaseOnStartup", false, this));
		// The Process entity is checked first because its database id chooses the Hibernate
		// service below.
		if (!ms.getEntityIds().contains("Process")) {
			throw new RTXException(
					"Missing required BPM entity 'Process', verifies if the project is BPM based");
		}
		hbService = HibernateService.get(ms.getDatabaseId("Process"), this);
		scheduler = new Scheduler(this);

		// Builds the BPM model
		bpModel = new BPModel(descr, this);
		bpModel.setPrototype(prototype);
		bpModel.initialize();

		// Sets the queries
		List queryList = descr.selectNodes("Queries/*");
		// Each child of Queries is stored under its element name, with its text as the HQL.
		// getQuery looks the queries up by these names. A repeated element name replaces the
		// earlier text.
		Iterator qi = queryList.iterator();
		while (qi.hasNext()) {
			Element query = (Element) qi.next();
			queries.put(query.getName(), query.getText());
		}

		// Sets the administration view ref
		Element adminView = DescriptorHelper.getChild(descr,
				"AdministrationView", false, this);
		// Without an AdministrationView element, both the view id and the view name stay null.
		if (adminView != null) {
			administrationViewId = adminView.valueOf("@id");
			administrationViewName = adminView.getText();
		}

		// Defines the lock handler
		if ("true".equals(DescriptorHelper.getChildValue(descr, "Clustered",
				false, this))) {
			// A clustered deploy requires the Lock entity, because locks are then kept in the
			// database through DBLockHandler. The flag set here also makes start() delete every
			// Lock row.
			if (!ms.getEntityIds().contains("Lock")) {
				throw new RTXException(
						"Missing Lock entity: in order to use the distributed lock mechanism "
								+ "the lock entity must be added to the data model.");
			}
			lockHandler = new DBLockHandler(bpHelper, rtx);
			clusteredDeploy = true;
		} else {
			lockHandler = new MemoryLockHandler();
		}
		
		String smtpServerId = DescriptorHelper.getChildValue(descr, "SMTPServer", false, this);
		// With a missing or blank SMTPServer value, no server is created, and getSMTPServer()
		// returns null.
		if (!StringUtils.isBlank(smtpServerId)) {
			smtpServer = new SMTPServer(smtpServerId, null, this);
		}
		
		wsModel = new WSModel(descr, this);
		userNotifier = new UserNotifier(this);
	}
	
	public UserNotifier getUserNotifier() {
		return userNotifier;
	}

	/**
	 * Starts the BPM service
	 * 
	 * @param localContext
	 *            a local context
	 * @exception RTXException
	 *                if occurs error during the service startup
	 */
	public void start(Map localContext) throws RTXException {
		TXSession txSession = null;
		try {
			logDebug("Starting BP manager...");
			txSession = TXSession.createNew(hbService, localContext);
			Session session = txSession.session;

			// Removes all the registered jobs
			try {
				// The old jobs are cancelled before any job is scheduled below. A failure here is
				// only logged, and startup goes on.
				scheduler.cancelStartProcessJobs();
				scheduler.cancelNormalFlowJobs();
			} catch (Exception e) {
				logError("Unable to unschedule quartz triggers", e);
			}

			// Removes all pending locks if clustered deploy
			if (clusteredDeploy) {
				logDebug("Removing all locks entries");
				Session sess = session;
				sess.createQuery(new StringBuffer("delete from ").append(
						bpHelper.getEntityClassName("Lock")).toString())
						.executeUpdate();
			}

			// Schedule triggers for all the start activities
			logDebug("Scheduling start timers triggers");
			List startTriggers = scheduler.getAllStartTriggers();
			Iterator i = startTriggers.iterator();
			while (i.hasNext()) {
				Activity activity = (Activity) i.next();
				// A failure for one start activity is logged, and the remaining activities are
				// still scheduled.
				try {
					scheduler.scheduleStartProcessJob(activity, session);
				} catch (Exception e) {
					logError(new StringBuffer(
							"Unable to schedule quartz triggers for the activity '")
							.append(activity).append("'").toString(), e);
				}
			}

			// Schedule triggers for all the ready or active activity instances of the managed processes
			logDebug("Scheduling event timers triggers");
			// Only ready or active instances of managed processes get normal-flow jobs. The HQL
			// built below reads: from <ActivityInstance class> ai where ai.<status field>
			// in(:status) and
			// ai.<activityInstance2ProcessInstance>.<processInstance2Process>.<processOid field>
			// in(:processOids).
			Object[] managedProcessOids = getManagedProcessOIDs(session);
			StringBuffer buf = new StringBuffer(new StringBuffer("from ")
					.append(bpHelper.getEntityClassName("ActivityInstance"))
					.toString());
			buf
					.append(new StringBuffer(" ai where ai.").append(
							bpHelper
									.getAttributeFieldName("activityInstanceStatus"))
							.append(" in(:status)").toString());
			buf.append(new StringBuffer(" and ai.").append(
					bpHelper
							.getRoleFieldName("activityInstance2ProcessInstance"))
					.append(".").toString());
			buf
					.append(new StringBuffer(String.valueOf(bpHelper
							.getRoleFieldName("processInstance2Process")))
							.append(".").toString());
			buf.append(new StringBuffer(String.valueOf(bpHelper
					.getAttributeFieldName("processOid"))).append(
					" in(:processOids)").toString());
			Query query = session.createQuery(buf.toString());
			query.setParameterList("status", new String[] {
					"ready", "active"
			});
			query.setParameterList("processOids", managedProcessOids);
			List activityInstances = query.list();
			scheduler.scheduleNormalFlowJobs(activityInstances);
			logDebug("BP manager started!!!");
			// The commit happens only after every job has been scheduled. Any failure before it
			// rolls the transaction back and is rethrown as an RTXException.
			txSession.commit(localContext);
		} catch (Exception e) {
			logError("Unable to start the BPM service", e);
			if (txSession != null) {
				txSession.rollback(localContext);
			}
			throw new RTXException("Unable to start the BPM service", e);
		} finally {
			if (txSession != null) {
				txSession.dispose(localContext);
			}
			running = true;
		}
	}

	/**
	 * Creates a new process controller using the current service thread session
	 * 
	 * @return the process controller
	 * @exception RTXException
	 *                if occurs error during the process controller creation
	 */
	public IProcessController getProcessController() throws RTXException {
		return ProcessController.createNew(this);
	}

	/**
	 * Updates the database with the model data
	 * 
	 * @param processUUIDs
	 *            the process UUIDs to sync with the database
	 * @param createTestUsers
	 *            true if the procedure should create test users and groups
	 * @param laneUsers
	 *            the number of users per lane to create
	 * @param localContext
	 *            a local context
	 * @exception RTXException
	 *                if occurs error during the metadata synchronization
	 */
	public RTXBLOBData updateMetadata(String[] processUUIDs,
			boolean createTestUsers, int laneUsers, Map localContext)
			throws RTXException {

		if (getLog().isDebugEnabled()) {
			logDebug(new StringBuffer("Updating processes: ").append(
					ArrayUtils.toString(processUUIDs)).toString());
		}

		RTXBLOBData sqlBlobData = null;
		TXSession txSession = null;
		try {
			// The UPDATE_METADATA lock is taken before the session opens and is released in
			// finally. In a clustered deploy this lock lives in the database, so only one node
			// synchronizes at a time.
			lockHandler.obtainLock("UPDATE_METADATA", true);
			txSession = TXSession.createNew(hbService, localContext);
			sqlBlobData = new MetadataUpdater(txSession.session,
					createTestUsers, laneUsers, localContext, this)
					.synchronizeMetadata(processUUIDs);
			txSession.commit(localContext);
		} catch (Exception e) {
			logError("Unable to update the BP metadata", e);
			if (txSession != null) {
				txSession.rollback(localContext);
			}
			throw new RTXException("Unable to update the BP metadata", e);
		} finally {
			if (txSession != null) {
				txSession.dispose(localContext);
			}
			lockHandler.releaseLock("UPDATE_METADATA");
		}

		return sqlBlobData;
	}

	/**
	 * Verifies the database metadata against the model data
	 * 
	 * @param localContext
	 *            a local context
	 * @exception RTXException
	 *                if occurs error during the metadata verification
	 */
	public MetadataStatus verifyMetadata(Map localContext) throws RTXException {
		MetadataStatus status = null;
		TXSession txSession = null;
		try {
			txSession = TXSession.createNew(hbService, localContext);
			// The verification runs in its own transaction. Any failure rolls it back and is
			// rethrown.
			status = new MetadataUpdater(txSession.session, localContext, this)
					.verifyMetadata();
			txSession.commit(localContext);
		} catch (Exception e) {
			logError("Unable to verify the processes metadata", e);
			if (txSession != null) {
				txSession.rollback(localContext);
			}
			throw new RTXException("Unable to verify the processes metadata", e);
		} finally {
			if (txSession != null) {
				txSession.dispose(localContext);
			}
		}
		return status;
	}

	/**
	 * Stops the BP service and removes all triggers
	 * 
	 * @param localContext
	 *            a local context
	 */
	public void stop(Map localContext) {
		// This method never throws. Any Throwable is logged, and running is cleared in every case.
		try {
			logDebug("Stopping BP manager...");
			logDebug("Removing scheduled triggers");
			scheduler.cancelStartProcessJobs();
			scheduler.cancelNormalFlowJobs();
			// The lock handler is disposed only after both kinds of job have been cancelled.
			lockHandler.dispose();
			logDebug("BP manager stopped!!!");
		} catch (Throwable e) {
			logError("Unable to stop the BPM service", e);
		} finally {
			running = false;
		}
	}

	public HibernateService getHibernateService() {
		return hbService;
	}

	public SMTPServer getSMTPServer() {
		return smtpServer;
	}

	/**
	 * Returns the bean id of the exposed administration view
	 * 
	 * @return the site view id
	 */
	public String getAdministrationSiteViewId() {
		return administrationViewId;
	}

	/**
	 * Returns the name of the exposed administration view
	 * 
	 * @return the site view name
	 */
	public String getAdministrationSiteViewName() {
		return administrationViewName;
	}

	/**
	 * Returns the BP model
	 * 
	 * @return the model
	 */
	public BPModel getBPModel() {
		return bpModel;
	}

	/**
	 * Returns the process model for the given process instance
	 * 
	 * @param process
	 *            a process
	 * @return the process model
	 * @exception RTXException
	 *                if the process model is not found
	 */
	public com.cyderex.units.bpm.model.Process getProcessModel(Object process)
			throws RTXException {
		// A null process is rejected. A UUID that is missing from the model also throws, so this
		// method never returns null.
		if (process == null) {
			throw new RTXException(
					"Unable to locate process model for a null process");
		}
		String uuid = BeanHelper.asString(bpHelper.getAttributeValue(process,
				"processUUID"));
		com.cyderex.units.bpm.model.Process processModel = bpModel
				.getProcess(uuid);
		if (processModel != null) {
			return processModel;
		} else {
			throw new RTXException(new StringBuffer(
					"Unable to locate process model for '[uuid:").append(uuid)
					.append("][process:").append(process).append("]").toString());
		}
	}

	public Activity getActivityTypeModel(Object activityType)
			throws RTXException {
		String uuid = BeanHelper.asString(bpHelper.getAttributeValue(
				activityType, "activityTypeUUID"));
		// The node found for the UUID is cast to Activity. An unknown UUID throws rather than
		// returning null.
		Activity activityModel = (Activity) bpModel.getBPMNode(uuid);
		if (activityModel != null) {
			return activityModel;
		} else {
			throw new RTXException(new StringBuffer(
					"Unable to locate activity model for: '").append(
					activityType).append("'").toString());
		}
	}

	/**
	 * Returns the OIDs of all the processes managed by this B.P. system
	 * 
	 * @return an array with the managed process OIDs
	 * @throws 		RTXException 	if occurs error
	 */

	public Object[] getManagedProcessOIDs(Map localContext)
			throws RTXException {
		// This opens its own session, which is only disposed. It is never committed or rolled
		// back.
		Object[] managedProcessOids = (Object[]) null;
		TXSession txSession = null;
		try {
			txSession = TXSession.createNew(hbService, localContext);
			managedProcessOids = getManagedProcessOIDs(txSession.session);
		} catch (Exception e) {
			logError("Unable to computes the managed processes", e);
			throw new RTXException("Unable to computes the managed processes", e);
		} finally {
			if (txSession != null) {
				txSession.dispose(localContext);
			}
		}

		return managedProcessOids;
	}

	/**
	 * Returns the OIDs of all the processes managed by this B.P. system
	 * 
	 * @return an array with the managed process OIDs
	 * @throws 		RTXException 	if occurs error
	 */
	public Object[] getManagedProcessOIDs(Session session)
			throws RTXException {
		Query query = session.createQuery(getQuery("ManagedProcessOids"));
		// The ManagedProcessOids query must declare :uuids. It is bound to every process UUID in
		// the model, so only processes that are present in the model are returned.
		query.setParameterList("uuids", bpModel.getProcessUUIDs());
		return query.list().toArray();
	}

	/**
	 * Returns the db process bean corresponding to the given model process
	 * 
	 * @param processModel
	 *            a process model
	 * @param session
	 *            the session to use
	 * @return the process bean or null
	 * @exception RTXException
	 *                if occurs error
	 */
	public Object getProcess(com.cyderex.units.bpm.model.Process processModel,
			Session session) throws RTXException {
		Query query = session.createQuery(getQuery("Process"));
		query.setParameter("uuid", processModel.getUUID());
		// setMaxResults(1) keeps uniqueResult from throwing when several rows share the UUID. When
		// there is no row, it returns null.
		return query.setMaxResults(1).uniqueResult();
	}

	/**
	 * Returns the db activity type bean corresponding to the given model activity
	 * 
	 * @param activityModel
	 *            the activity model
	 * @param session
	 *            the session to use
	 * @return the activity type bean or null
	 * @exception RTXException
	 *                if occurs error
	 */
	public Object getActivityType(Activity activityModel,
			Session session) throws RTXException {
		Query query = session.createQuery(getQuery("ActivityType"));
		query.setParameter("uuid", activityModel.getUUID());
		return query.setMaxResults(1).uniqueResult();
	}

	// Queries

	public Query getActivityInstancesByTypeQuery(
			Session session, Object processInstanceOid, String[] types)
			throws RTXException {
		// The parameter names bound here must match the named parameters declared in the
		// descriptor's ActivityInstancesByType query.
		Query query = session
				.createQuery(getQuery("ActivityInstancesByType"));
		query.setParameter("processInstanceOid", processInstanceOid);
		query.setParameterList("types", types);
		return query;
	}

	public Query getActivityInstancesByTypeQuery(
			Session session, Object[] processOids, String[] uuids,
			String[] statuses) throws RTXException {
		Query query = session
				.createQuery(getQuery("ActivityInstancesByType2"));
		query.setParameterList("processOids", processOids);
		query.setParameterList("uuids", uuids);
		query.setParameterList("statuses", statuses);
		return query;
	}

	public Query getActivityTypeOidsQuery(Session session,
			Object[] processOids, String[] types, Object[] groupOids,
			String execution) throws RTXException {
		// When there are no group OIDs or no process OIDs, no query is built, and callers receive
		// null. The same rule holds in the three methods below.
		if (ArrayUtils.isEmpty(groupOids) || ArrayUtils.isEmpty(processOids)) {
			return null;
		}
		Query query = session.createQuery(getQuery("ActivityTypeOids"));
		query.setParameterList("processOids", processOids);
		query.setParameterList("types", types);
		query.setParameterList("groupOids", groupOids);
		query.setParameter("execution", execution);
		return query;
	}

	public Query getUserActivityInstancesQuery(
			Session session, Object[] processOids, Object userOid,
			Object[] groupOids, String[] statuses) throws RTXException {
		if (ArrayUtils.isEmpty(groupOids) || ArrayUtils.isEmpty(processOids)) {
			return null;
		}
		Query query = session
				.createQuery(getQuery("UserActivityInstances"));
		query.setParameterList("processOids", processOids);
		query.setParameter("userOid", userOid);
		query.setParameterList("groupOids", groupOids);
		query.setParameterList("status", statuses);
		return query;
	}

	public Query getUserAssignedActivityInstancesQuery(Session session, Object userOid, Object[] processOids, Object[] groupOids, String[] statuses) throws RTXException {
		if (ArrayUtils.isEmpty(groupOids) || ArrayUtils.isEmpty(processOids)) {
			return null;
		}
		Query query = session
				.createQuery(getQuery("UserAssignedActivityInstances"));
		query.setParameter("userOid", userOid);
		query.setParameterList("processOids", processOids);
		query.setParameterList("groupOids", groupOids);
		query.setParameterList("status", statuses);
		return query;
	}

	public Query getUserActivityCountQuery(Session session,
			Object[] processOids, Object[] groupOids) throws RTXException {
		if (ArrayUtils.isEmpty(groupOids) || ArrayUtils.isEmpty(processOids)) {
			return null;
		}
		Query query = session.createQuery(getQuery("UserActivityCount"));
		query.setParameterList("processOids", processOids);
		query.setParameterList("groupOids", groupOids);
		return query;
	}

	public Query getProcessInstanceParametersQuery(Session session,
			Object processInstanceOid) throws RTXException {
		Query query = session
				.createQuery(getQuery("ProcessInstanceParameters"));
		query.setParameter("processInstanceOid", processInstanceOid);
		query.setParameter("current", Boolean.TRUE);
		return query;
	}

	public Object getProcessByOid(Session session, Object processOid)
			throws RTXException {
		// Any oid that is not Serializable, null included, gives null. Otherwise Hibernate's load
		// returns a proxy without checking that the row exists.
		if (processOid instanceof Serializable) {
			return session.load(ms.getEntityClass("Process"),
					(Serializable) processOid);
		} else {
			return null;
		}
	}

	public Object getProcessInstanceByOid(Session session, Object processInstanceOid)
			throws RTXException {
		if (processInstanceOid instanceof Serializable) {
			return session.load(ms.getEntityClass("ProcessInstance"),
					(Serializable) processInstanceOid);
		} else {
			return null;
		}
	}
		
	/**
	 * A null activity instance oid gives null instead of a query.
	 */
	public Query getProcessInstanceByActivityInstanceOidQuery(Session session, Object activityInstanceOid) throws RTXException {
		if (activityInstanceOid == null) {
			return null;
		}
		Query query = session.createQuery(getQuery("ProcessInstanceByActivityInstanceOid"));
		query.setParameter("activityInstanceOid", activityInstanceOid);
		return query;
	}

	public Query getCurrentParameterInstanceQuery(Session session,
			Object parameterTypeOid,
			Object processInstanceOid) throws RTXException {
		Query query = session
				.createQuery(getQuery("ParameterInstance"));
		query.setParameter("parameterTypeOid", parameterTypeOid);
		query.setParameter("processInstanceOid", processInstanceOid);
		query.setParameter("current", Boolean.TRUE);
		return query;
	}

	public Query getParameterInstancesQuery(Session session, Object[] parameterTypeOids,
			Object processInstanceOid) throws RTXException {
		Query query = session.createQuery(getQuery("ParameterInstances"));
		query.setParameterList("parameterTypeOids", parameterTypeOids);
		query.setParameter("processInstanceOid", processInstanceOid);
		return query;
	}

	public Query getParameterTypeQuery(Session session,
			String parameterName, Object processOid) throws RTXException {
		// A null process oid gives null instead of a query.
		if (processOid == null) {
			return null;
		}
		Query query = session.createQuery(getQuery("ParameterType"));
		query.setParameter("parameterName", parameterName);
		query.setParameter("processOid", processOid);
		return query;
	}

	/**
	 * The "get" prefix and the "Query" suffix are removed before the lookup. For example,
	 * "getUserActivityCountQuery" becomes "UserActivityCount". A name that is not among the loaded
	 * queries throws.
	 */
	private String getQuery(String name) throws RTXException {
		name = StringUtils.removeStart(name, "get");
		name = StringUtils.removeEnd(name, "Query");
		if (queries.containsKey(name)) {
			return (String) queries.get(name);
		} else {
			throw new RTXException(new StringBuffer("Unable to find query '")
					.append(name).append("'").toString());
		}
	}

	public ILockHandler getLockHandler() {
		return lockHandler;
	}
	
	public boolean isRunning() {
		return running;
	}

	public boolean updateDatabaseOnStartup() {
		return updateDatabaseOnStartup;
	}
	
	public WSModel getWSModel() {
		return wsModel;
	}
	
	/**
	 * Returns true if the status timestamps should be updated only on
	 * status changes.
	 */
	public boolean minimizeStatusTimestamps() {
		return minimizeStatusTimestamps;
	}
	
	
	public boolean forwardUserToParallelBranch() {
		return forwardUserToParallelBranch;
	}

	public Emulator getEmulator() {
		return emulator;
	}
	
	
	public void setEmulator(Emulator emulator) {
		this.emulator = emulator;
	}
	
	public void dispose() {
		
	}

	/**
	 * The service id is appended in brackets. For example, a base qualifier "BPManager" and id
	 * "bpm1" give "BPManager[bpm1]".
	 */
	protected String getLogQualifier() {
		return new StringBuffer(String.valueOf(super.getLogQualifier())).append(
				"[").append(getId()).append("]").toString();
	}

	/**
	 * The lookup goes through the manager that owns the given service.
	 */
	public static BPManager get(RTXService service) throws RTXException {
		return get(service.getManager());
	}

    public static BPManager get(RTXManager rtx) throws RTXException {
        return (BPManager) rtx.getService(RTX_KEY);
    }
}
