package com.cyderex.units.bpm.metadata;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.LinkedProcess;
import com.cyderex.units.bpm.model.Parameter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * This class aims to handle the process's metadata update and data structure initialization.
 */
public class MetadataUpdater extends BPHelper {
	
	/**
	 * The hibernate session that must be used to access the CydeRex generated data structure.
	 * Note that the transaction commit/rollback is entirely in charge of the caller!
	 */
	private Session session;
	
	/**
	 * Map used to store local context data, e.g. the temporary files registry.
	 */
	private Map localContext;
  
	/**
	 * A constant indicating the test users creation is enabled
	 */
	private final boolean createTestUsers;
  
	/**
	 * The user-group-module specific updater
	 */
	private final UGMUpdater ugmUpdater;
  
	/**
	 * Creates a new metadata updater given the required runtime services
	 * @param s A non <code>null</code> reference to the active hibernet session
	 * @param localContext A non <code>null</code> map containing local context data
	 * @param service A non <code>null</code> reference to the RTX service
	 * @throws RTXException In case of expected failure
	 */
	public MetadataUpdater(Session s, Map localContext, RTXService service) throws RTXException {
		// Test-user creation is disabled and zero users per lane are requested.
		this(s, false, 0, localContext, service);
	}
  
	/**
	 * Creates a new metadata updater given the required runtime services specifying the test user generation mode
	 * @param s A non <code>null</code> reference to the active hibernet session
	 * @param createTestUsers <code>true</code> if the test users creation must be performed, <code>false</code> otherwise
	 * @param usersPerLane The number of users per lane
	 * @param localContext A non <code>null</code> map containing local context data
	 * @param service A non <code>null</code> reference to the RTX service
	 * @throws RTXException In case of expected failure
	 */
	public MetadataUpdater(Session s, boolean createTestUsers, int usersPerLane, Map localContext, RTXService service) throws RTXException {
		super(service);
		this.session = s;
		this.localContext = localContext;
		this.createTestUsers = createTestUsers;
		// The user-group-module updater shares this session, so its changes belong to the caller's
		// transaction as well.
		this.ugmUpdater = new UGMUpdater(s, createTestUsers, usersPerLane, service);
	}
  
	/**
	 * Synchronizes the BPM model with the data structure according to the given process UUIDs
	 * @param processUUIDs An array of strings containing the process UUIDs whose metadata has to be synchronized
	 * @return The BLOB containing the update SQL script
	 * @throws RTXException In case of expected failure
	 */
	public RTXBLOBData synchronizeMetadata(String[] processUUIDs) throws RTXException {
		// A null or empty array returns null before any group or module initialization runs.
		if (ArrayUtils.isEmpty(processUUIDs)) {
			return null;
		}
		log.info("Synchronizing the process metadata...");
		
		// init
		ugmUpdater.init();		
		// synchronize processes and their activities
		List<com.cyderex.units.bpm.model.Process> processes = bpManager.getBPModel().getProcesses();
		for (Iterator<com.cyderex.units.bpm.model.Process> it = processes.iterator(); it.hasNext();) {
			com.cyderex.units.bpm.model.Process process = it.next();
			// Model processes whose UUID is not in the array are left untouched.
			if (ArrayUtils.contains(processUUIDs, process.getUUID())) {
				synchronizeProcess(process);
        	}
		}
		// synchronize the inter-process connections of the updated connections only
		updateInterProcessSequenceFlows(processUUIDs);
		
		// create the administration
		ugmUpdater.createAdministration();

		// update the groups default modules
		ugmUpdater.updateGroupDefaultModules();
		
		// get the complete list of queries to execute on the data structure
		String updateSQL = ugmUpdater.getUpdateSQL();
		
		RTXBLOBData sqlBlobData = null;
		// When no SQL was produced the result is null, not an empty BLOB.
		if (!StringUtils.isBlank(updateSQL)) {
			try {
				// a) Create the temporary sql file
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
				File file = rtx.getBLOBService().createTempFile(new StringBuffer("update_ + ").append(df.format(new Date())).append(".sql").toString());
				// b) Register the file in the local context
				BLOBHelper.registerVirtualFile(localContext, file);
				// c) Write the SQL script to the file
				FileUtils.writeStringToFile(file, updateSQL);
				// d) Create the BLOB data
				sqlBlobData = BLOBHelper.getRTXBLOBData(rtx.getBLOBService().getRelativePath(file), rtx);
			} catch (Exception e) {
				throw new RTXException("Unable to save the update SQL script", e);
			}
		}
		return sqlBlobData;
	}
  
	/**
	 * Verifies the metadata consistency
	 * @return The updater status
	 * @throws RTXException In case of expected failure
	 */
	public MetadataStatus verifyMetadata() throws RTXException	{
		MetadataStatus metadataStatus = new MetadataStatus();
		try {
			List<com.cyderex.units.bpm.model.Process> processes = bpManager.getBPModel().getProcesses();
			for (Iterator<com.cyderex.units.bpm.model.Process> it = processes.iterator(); it.hasNext();) {
				com.cyderex.units.bpm.model.Process process = it.next();
				verifyMetadata(metadataStatus, process);
			}
		} catch (Throwable e) {
			log.error("Unable to determine the status of the processes metadata", e);
			throw new RTXException(e);
		}
		return metadataStatus;
	}
  
	/**
	 * Verifies the specific process metadata
	 * @param status The verify data status
	 * @param processModel The process BPM model
	 * @throws RTXException In case of expected failure
	 */
	private void verifyMetadata(MetadataStatus status, com.cyderex.units.bpm.model.Process processModel) throws RTXException {
		Object processOid = null;
		// Status evaluation
		String processStatus = "updated";
		List<MetadataDetail> details = new ArrayList<MetadataDetail>();
		try {
			// Checks whether the process is already deployed into the data structure
			Object process = bpManager.getProcess(processModel, session);
			if (process != null) {
				processOid = getProcessOid(process);
				// Process version
				String fieldName = getAttributeFieldName("processVersion");
				String edsVersion = BeanHelper.asString(BeanHelper.getBeanProperty(process, fieldName, service));
				if (!ObjectUtils.equals(edsVersion, processModel.getVersion())) {
					processStatus = "outdated";
				}
				// Others attributes, activities, parameters
				details.addAll(new MetadataComparator(service, session).computeDifferences(processModel, process));
				for (Iterator<MetadataDetail> it = details.iterator(); it.hasNext();) {
					MetadataDetail detail = it.next();
					if (detail.isProblem()) {
						processStatus = "invalid";
						break;
					}
				}
			} else {
				processStatus = "new";
				details.addAll(new MetadataComparator(service, session).computeDependencies(processModel));
			}
		} catch (Throwable e) {
			log.error("Unable to determine the status of the process '" + processModel + "'", e);
			throw new RTXException(e);
		}
		// processOid stays null for a process that is not deployed.
		status.addProcessStatus(processOid, processModel, processStatus, details);
	}
 
	/**
	 * Synchronizes the persistent data with the given BPM model causing the deletion of removed activities. 
	 * @param processModel The synch target
	 * @throws RTXException In case of expected failure
	 */
	private void synchronizeProcess(com.cyderex.units.bpm.model.Process processModel) throws RTXException {
		try {
			Object process = bpManager.getProcess(processModel, session);
			// A missing process is created in full; an existing one is updated in place.
			if (process != null) {
				// Checks if we have to update the process definition
				String fieldName = getAttributeFieldName("processVersion");
				String processVersion = BeanHelper.asString(BeanHelper.getBeanProperty(process, fieldName, service));
				// The process is rewritten only when the version differs; ObjectUtils.equals
				// treats two nulls as equal. A model changed without a version change is left
				// untouched.
				if (!ObjectUtils.equals(processVersion, processModel.getVersion())) {
					updateProcess(processModel, process);				
				}
			} else {
				createProcess(processModel);
			}
			log.debug("Process '"+ processModel + "' synchronization finished");
		} catch (Throwable e) {
			log.error("An error occurred synchronizing the process '" + processModel + "'", e);
			throw new RTXException(new StringBuffer("An error occurred synchronizing the process '").append(processModel).append("'").toString(), e);
		}
	}
  
	/**
	 * Creates the given process data and all activity types inside it
	 * @param processModel
	 * @throws RTXException In case of expected failure
	 */
	private void createProcess(com.cyderex.units.bpm.model.Process processModel) throws RTXException {
		// An empty set to create a set of field name that need to update afther the process creation
		Set<RTXLobPersister> lobPersisterSet = new HashSet<RTXLobPersister>();
		// Process
		Object process = BeanHelper.newInstance(ms.getEntityClass("Process"), service);

		setAttributeValue(process, "processCode", processModel.getCode());
		setAttributeValue(process, "processName", processModel.getName());
		setAttributeValue(process, "processDefaultInstanceName", processModel.getInstanceName());
		setTextAttributeValue(process, "processDescription", processModel.getDescription(), lobPersisterSet);

		setAttributeValue(process, "processUUID", processModel.getUUID());
		setAttributeValue(process, "processVersion", processModel.getVersion());
    
		log.debug("Create process:'" + process + "'");
		session.save(process);

		// Process Parameters
		List<Parameter> parameters = processModel.getParameters();
		for (Iterator<Parameter> it = parameters.iterator(); it.hasNext();) {
			Parameter pModel = it.next();
			createOrUpdateProcessParameter(process, pModel);
		}
		// Flushing makes the process and its parameters visible to the per-activity UUID lookups
		// that follow.
		session.flush();

		// Activities & flow connectors
		Map<Activity, Object> activityMap = new HashMap<Activity, Object>();
		Set<Activity> startEvents = new HashSet<Activity>();
		// Insertion order is kept and duplicates are dropped. The roles are gathered only from
		// lanes that are neither manual nor service, and they are used for test-user creation.
		Set<String> roles = new LinkedHashSet<String>();
		for (Iterator<Lane> it = processModel.getLanes().iterator(); it.hasNext();) {
			Lane lane = it.next();
			// Manual and service lanes get no groups or module and contribute no roles.
			if(!lane.isManual() && !lane.isService()) {
				roles.addAll(lane.getRoles());
				ugmUpdater.updateGroupsAndModule(lane);
			}
			for (Iterator<Activity> it2 = lane.getActivities().iterator(); it2.hasNext();) {
				Activity activity = it2.next();
				// Skips the activities that are manually executed
				if (activity.isManualExecution()) {
					continue;
				}
				if (activity.isLinkEvent()) {
					continue;
				}
				if (activity.isStartEvent()) {
					startEvents.add(activity);
				}
				// Create the activity
				Object activityType = createOrUpdateActivity(process, activity, lobPersisterSet);
				// Update groups, role and module
				ugmUpdater.updateGroupsAndModule(activity, activityType);
				activityMap.put(activity, activityType);
			}
		}
		for (Iterator<FlowConnector> it2 = processModel.getFlowConnectors().iterator(); it2.hasNext();) {
			FlowConnector flowConnector = it2.next();
			// Start events must have no incoming connector. Flows created before this check have
			// already been saved; commit or rollback is left to the caller.
			if (startEvents.contains(flowConnector.getTarget())) {
				throw new RTXException(new StringBuffer("The event ").append(flowConnector.getTarget()).append("' cannot be linked by an other activity. Check the BPM model.").toString());
			}
			createSequenceflow(flowConnector, activityMap);
		}
		session.flush();

		// Sets all lob fields that has values assigned during process synchronization
		for (Iterator<RTXLobPersister> iter = lobPersisterSet.iterator(); iter.hasNext();) {
			iter.next().postUpdateField(session, service);
		}
		if (createTestUsers) {
			ugmUpdater.createUsers(roles);
		}
		
	}
	
  
	/**
	 * Creates or updates a parameter type belonging to the target process
	 * @param process The process
	 * @param parameterModel The parameter model
	 * @throws RTXException In case of expected failure
	 */
	private void createOrUpdateProcessParameter(Object process, Parameter parameterModel) throws RTXException {
		// The parameter is looked up by name within the process, and only a new one is connected
		// to it.
		Object parameter = firstResult(bpManager.getParameterTypeQuery(session, parameterModel.getName(), getProcessOid(process)));
		boolean create = parameter == null;
		if (create) {
			parameter = BeanHelper.newInstance(ms.getEntityClass("ParameterType"), service);
		}
		setAttributeValue(parameter, "parameterTypeName", parameterModel.getName());
		setAttributeValue(parameter, "parameterTypeType", parameterModel.getType());
		log.debug("Create process parameter:'" + parameterModel);
		if (create) {
			connect(parameter, process, "parameterType2Process", true);
		}
		session.saveOrUpdate(parameter);
	}
  
	/**
	 * Creates the given flow connector
	 * @param flowConnector The flow connector model
	 * @throws RTXException In case of expected failure	  
	 */
	private void createSequenceflow(FlowConnector flowConnector, Map activityMap) throws RTXException {
		Activity fromActivity = flowConnector.getSource();
		boolean belongToTraceEvent =false;
		
		// A flow leaving a boundary event is attached to the activity the event is bound to. Its
		// condition "catchevent_" plus the event id, for example "catchevent_be1", identifies
		// which event fired it. Other flows use the connector id as condition.
		if(fromActivity instanceof BoundaryEvent){
			belongToTraceEvent = true;
			fromActivity = ((BoundaryEvent) fromActivity).getActivity();
		}
		
		Activity toActivity = flowConnector.getTarget();
		
		String cond;
		if(belongToTraceEvent){
			cond="catchevent_"+flowConnector.getSource().getId();
		}else{
			cond =flowConnector.getId();
		}
		
		Object sequenceflow = BeanHelper.newInstance(ms.getEntityClass("SequenceFlow"), service);
		setAttributeValue(sequenceflow, "sequenceFlowDefault", flowConnector.isDefault() ? Boolean.TRUE : Boolean.FALSE);
		setAttributeValue(sequenceflow, "sequenceFlowLabel", flowConnector.getName());
		setAttributeValue(sequenceflow, "sequenceFlowCondition", cond);
		setAttributeValue(sequenceflow, "sequenceFlowSortNumber", flowConnector.getSortNumber());

		log.debug("Create sequence flow: " + flowConnector);
		// Connects the from activity
		Object fromActivityType = activityMap.get(fromActivity);
		// Manual-execution activities and link events get no activity type, so a connector
		// touching one of them ends here with an exception.
		if (fromActivityType == null) {
			throw new RTXException(new StringBuffer("Unable to locate the source activity '").append(fromActivity).append("' for the flow connector element: ").append(flowConnector).toString());
		}
		connect(sequenceflow, fromActivityType, "nextSequenceFlow2PreviousActivityType", true);
		// Connects the to activity
		Object toActivityType = activityMap.get(toActivity);
		if (toActivityType == null) {
			throw new RTXException(new StringBuffer("Unable to locate the target activity '").append(toActivity).append("' for the flow connector  element: ").append(flowConnector).toString());
		}
		connect(sequenceflow, toActivityType, "previousSequenceFlow2NextActivityType", true);
		session.save(sequenceflow);
		// Each sequence flow is flushed on its own, so a failing insert surfaces at the connector
		// that caused it.
		session.flush();
	}
  
	/**
	 * Synchronizes all the inter process sequence flows 
	 * @param processUUIDs An array of strings representing the processes of the inter-processes to synchronize
	 * @throws RTXException In case of expected failure
	 */
	private void updateInterProcessSequenceFlows(String[] processUUIDs) throws RTXException {
		// Collects the activities that enable inter process connectivity
		Set<Activity> linkableActivities = new HashSet<Activity>();
		Set<Object> linkableActivityTypes = new HashSet<Object>();

		for (int i = 0; i < processUUIDs.length; i++) {
			com.cyderex.units.bpm.model.Process process = bpManager.getBPModel().getProcess(processUUIDs[i]);
			// Foreach activity
			for (Iterator<Activity> it = process.getActivities().iterator(); it.hasNext();) {
				Activity activity = it.next();
				Object activityType = null;
				// A boundary event has no activity type of its own; the activity it is attached to
				// is used instead.
				if (activity instanceof BoundaryEvent) {
					activityType = bpManager.getActivityType(((BoundaryEvent)activity).getActivity(), session);
				} else {
					activityType = bpManager.getActivityType(activity, session);
				}
				if (activityType != null) {
					// An empty, non-null set of incoming linked processes still marks the activity
					// as linkable.
					if (activity.getLinkedProcessModel() != null || activity.getIncomingLinkedProcesses() != null) {
						// Collects the linkable activity
						linkableActivities.add(activity);
						linkableActivityTypes.add(activityType);
					}
				}
			}
		}
		// Deletes all connections that start or end with one of the linkable activities
		for (Iterator<?> it = linkableActivityTypes.iterator(); it.hasNext();) {
			Object activityType = it.next();
			// UpdateSequenceFlows
			Set<Object> sequenceFlows = new HashSet<Object>(getConnectedObjects(activityType, "previousActivityType2NextSequenceFlows"));
			sequenceFlows.addAll(getConnectedObjects(activityType, "nextActivityType2PreviousSequenceFlows"));
			// Deletes all linked process sequence flow from and to the activity
			for (Iterator<Object> it2 = sequenceFlows.iterator(); it2.hasNext();) {
				Object sequenceFlow = it2.next();
				Object condition = getAttributeValue(sequenceFlow, "sequenceFlowCondition");
				// Only the two conditions written by createSequenceFlow are removed, so flows
				// inside a process survive. Since the same two values are written back below, a
				// rerun rebuilds the same inter-process flows instead of duplicating them.
				if ("linkedprocess".equals(condition)||"messageflow".equals(condition)) {
					session.delete(sequenceFlow);
				}
			}
		}
		session.flush();
		// This holds "sourceUUID|targetUUID" keys, for example "a1|b7". The same pair can be
		// reached twice, once as an outgoing link of the source and once as an incoming link of
		// the target, and only one sequence flow is created for it.
		Set<String> temp = new HashSet<String>();
		for (Iterator<Activity> it = linkableActivities.iterator(); it.hasNext();) {
			Activity activity = it.next();
			// Builds all linked processes
			LinkedProcess linkedProcessModel = activity.getLinkedProcessModel();
			if (linkedProcessModel != null) {
				for (Iterator<Activity> j = linkedProcessModel.getTargetEvents().iterator(); j.hasNext();) {
					Activity targetEvent = j.next();
					createSequenceFlow(activity, targetEvent,temp);
				}		
			}
			// Builds all incoming linked processes
			Set<LinkedProcess> incomingLinkedProcesses = activity.getIncomingLinkedProcesses();
			if(incomingLinkedProcesses != null) {
				for (Iterator<LinkedProcess> j = incomingLinkedProcesses.iterator(); j.hasNext();) {
					LinkedProcess incoming = j.next();
					createSequenceFlow(incoming.getSourceEvent(), activity,temp);
				}	
			}
		}
		session.flush();
	}
	
	private void createSequenceFlow(Activity sourceModel, Activity targetModel, Set<String> temp) throws RTXException {		
		// Only the target is remapped from a boundary event to its host activity. The source is
		// looked up as given, and if no type is found the connection is skipped below.
		if(targetModel instanceof BoundaryEvent) {
			targetModel = ((BoundaryEvent)targetModel).getActivity();
		}		
		Object source = bpManager.getActivityType(sourceModel, session);
		Object target = bpManager.getActivityType(targetModel, session);
		
		// Either end may not be deployed yet. In that case no flow is created and no key is
		// recorded.
		if (source == null || target == null) {
			// Nothing to connect
			return;
		}
		
		String connection = new StringBuffer(String.valueOf(sourceModel.getUUID())).append("|").append(targetModel.getUUID()).toString();
		if(temp.contains(connection)) {
			return;
		}
		temp.add(connection);
		// Adds a sequence flow
		Object seqFlow = BeanHelper.newInstance(ms.getEntityClass("SequenceFlow"), service);
		// Message-typed sources produce "messageflow" and every other source produces
		// "linkedprocess".
		if (sourceModel.getType().equals("throwmessage") || sourceModel.getType().equals("endmessage")) {
			setAttributeValue(seqFlow, "sequenceFlowCondition", "messageflow");
		} else {
			setAttributeValue(seqFlow, "sequenceFlowCondition", "linkedprocess");
		}
		connect(seqFlow, source, "nextSequenceFlow2PreviousActivityType", true);
		connect(seqFlow, target, "previousSequenceFlow2NextActivityType", true);
		session.save(seqFlow);
	}
  
	/**
	 * Updates the process metadata
	 * @param processModel The process BPM model
	 * @param process The persistent process
	 * @throws RTXException In case of expected failure
	 */
	private void updateProcess(com.cyderex.units.bpm.model.Process processModel, Object process) throws RTXException {
		// Deletes the obsolete activities
		List<Object[]> keyValues = new ArrayList<Object[]>();
		for (Iterator<?> it = getConnectedObjects(process, "process2ActivityTypes").iterator(); it.hasNext();) {
			Object activityType = it.next();
			// An activity type is obsolete when its UUID is no longer found in the model. It is
			// evicted so the session does not track an instance that the helper is about to
			// delete.
			if (processModel.getByUUID(BeanHelper.asString(getAttributeValue(activityType, "activityTypeUUID"))) == null) {
				keyValues.add(new Object[] {getAttributeValue(activityType, "activityTypeOid")});
				session.evict(activityType);
			}
		}
		if (!keyValues.isEmpty()) {
			// This helper extends cascade deletion to the sequence flows on both sides of an
			// activity type. Removing an obsolete activity therefore also removes every flow that
			// starts or ends at it.
			HQLPersistentEntityHelper entityHelper = new HQLPersistentEntityHelper(service) {
				public boolean isCascadeDeleteRole(String roleId) {
					if (super.isCascadeDeleteRole(roleId) ||
							"previousActivityType2NextSequenceFlows".equals(roleId) || 
							"nextActivityType2PreviousSequenceFlows".equals(roleId)) {
						return true;
					}
					return false;
				}
			};
			entityHelper.deleteObjects("ActivityType", keyValues, session, localContext);
		}
		// Deletes the obsolete process parameters
		keyValues = new ArrayList<Object[]>();
		for (Iterator<?> it = getConnectedObjects(process, "process2ParameterTypes").iterator(); it.hasNext();) {
			Object parameterType = it.next();
			// Parameters are matched by name, so renaming a parameter in the model deletes the old
			// row and creates a new one.
			if (processModel.getParameterModel(BeanHelper.asString(getAttributeValue(parameterType, "parameterTypeName"))) == null) {
				keyValues.add(new Object[] {getAttributeValue(parameterType, "parameterTypeOid")});
				session.evict(parameterType);
			}
		}
		if (!keyValues.isEmpty()) {
			HQLPersistentEntityHelper entityHelper = new HQLPersistentEntityHelper(service);
			entityHelper.deleteObjects("ParameterType", keyValues, session, localContext);		
		}
		// Deletes the obsolete flow connectors
		keyValues = new ArrayList<Object[]>();
		for (Iterator<?> it = getConnectedObjects(process, "process2ActivityTypes").iterator(); it.hasNext();) {
			Object activityType = it.next();
			// Activity types evicted in the first loop were already deleted, together with their
			// sequence flows, through the cascading helper. The session no longer contains them,
			// so they are skipped here.
			if (!session.contains(activityType)) { continue; }
			for (Iterator<?> it2 = getConnectedObjects(activityType, "nextActivityType2PreviousSequenceFlows").iterator(); it2.hasNext();) {
				Object sequenceFlow = it2.next();
				// The role walked above gives the flows entering this activity type, and the role
				// used here gives each flow's source activity type. A flow is deleted when its
				// source is in this same process or its source's process is null. Incoming flows
				// from other processes are kept.
				Object targetProcess = getProcessByActivityType(getConnectedObject(sequenceFlow, "nextSequenceFlow2PreviousActivityType"));
				if (targetProcess == null || targetProcess.equals(process)) {
					keyValues.add(new Object[] {getAttributeValue(sequenceFlow, "sequenceFlowOid")});
					session.evict(sequenceFlow);
				}
			}
		}
		if (!keyValues.isEmpty()) {
			// Cascade is turned off completely, so deleting a sequence flow never removes the
			// activity types it links.
			HQLPersistentEntityHelper entityHelper = new HQLPersistentEntityHelper(service) {
				public boolean isCascadeDeleteRole(String roleId) {
					return false;
				}
			};
			entityHelper.deleteObjects("SequenceFlow", keyValues, session, localContext);		
		}
		// An empty set to create a set of field name that need to update afther the process creation
		Set<RTXLobPersister> lobPersisterSet = new HashSet<RTXLobPersister>();
		// Process
		session.flush();
		// The deletions above ran through helpers rather than through this instance's collections.
		// Refreshing reloads the process before its attributes are overwritten and it is updated.
		session.refresh(process);
		setAttributeValue(process, "processCode", processModel.getCode());
		setAttributeValue(process, "processName", processModel.getName());
		setAttributeValue(process, "processDefaultInstanceName", processModel.getInstanceName());
		setTextAttributeValue(process, "processDescription", processModel.getDescription(), lobPersisterSet);

		setAttributeValue(process, "processVersion", processModel.getVersion());
		setAttributeValue(process, "processUUID", processModel.getUUID());
		log.debug("Update process:'" + processModel + "'");
		session.update(process);
		session.flush();
		
		// Process Parameters
		List<Parameter> parameters = processModel.getParameters();
		for (Iterator<Parameter> it = parameters.iterator(); it.hasNext();) {
			createOrUpdateProcessParameter(process, it.next());
		}
		session.flush();
		
		// Activities & flow connectors
		Map<Activity, Object> activityMap = new HashMap<Activity, Object>();
		Set<Activity> startEvents = new HashSet<Activity>();
		// Activities
		for (Iterator<Lane> it = processModel.getLanes().iterator(); it.hasNext();) {
			Lane lane = it.next();
			if(!lane.isManual() && !lane.isService()) {
				ugmUpdater.updateGroupsAndModule(lane);
			}
			for (Iterator<Activity> it2 = lane.getActivities().iterator(); it2.hasNext();) {
				Activity activity = it2.next();
				// Skips the activities that are manually executed
				if (activity.isManualExecution()) {
					continue;
				}
				if (activity.isLinkEvent()) {
					continue;
				}
				if (activity.isStartEvent()) {
					startEvents.add(activity);
				}
				// Create the activity
				Object activityType = createOrUpdateActivity(process, activity, lobPersisterSet);
				// Update groups, role and module
				ugmUpdater.updateGroupsAndModule(activity, activityType);
				activityMap.put(activity, activityType);
			}
		}
		for (Iterator<FlowConnector> it2 = processModel.getFlowConnectors().iterator(); it2.hasNext();) {
			FlowConnector flowConnector = it2.next();
			if (startEvents.contains(flowConnector.getTarget())) {
				throw new RTXException(new StringBuffer("The start event '").append(flowConnector.getTarget()).append("' cannot be linked by an other activity. Check the BPM model.").toString());
			}
			createSequenceflow(flowConnector, activityMap);
		}
		session.flush();
		
		// Sets all lob fields that has values assigned during process synchronization
		for (Iterator<RTXLobPersister> iter = lobPersisterSet.iterator(); iter.hasNext();) {
			iter.next().postUpdateField(session, service);
		}		
	}
   
	/**
	 * Creates or updates the given activity 
	 * @param process The process containing the activity
	 * @param activityModel The process activity BPM model
	 * @param lobPersisterSet The field registry for post persistence blob loading
	 * @return The persistent activity
	 * @throws RTXException In case of expected failure
	 */
	private Object createOrUpdateActivity(Object process, Activity activityModel, Set<RTXLobPersister> lobPersisterSet) throws RTXException {
		// The activity is looked up by UUID within the process. An existing row is updated in
		// place and keeps its oid, and only new rows are connected to the process.
		Object activity = getActivityTypeByUUID(process, activityModel.getUUID());
		boolean create = activity == null;
		if (create) {
			activity = BeanHelper.newInstance(ms.getEntityClass("ActivityType"), service);
		}
		setAttributeValue(activity, "activityTypeId", activityModel.getId());
		setAttributeValue(activity, "activityTypeCode", activityModel.getCode());
		setAttributeValue(activity, "activityTypeName", activityModel.getName());
		setAttributeValue(activity, "activityTypeDefaultInstanceName", activityModel.getInstanceName());
		setAttributeValue(activity, "activityTypeExecution", activityModel.getExecution());
		setAttributeValue(activity, "activityTypeType", activityModel.getType());
		setTextAttributeValue(activity, "activityTypeDescription", activityModel.getDescription(), lobPersisterSet);
		setAttributeValue(activity, "activityTypeSortNumber", activityModel.getSortNumber());
		setAttributeValue(activity, "activityTypeUUID", activityModel.getUUID());
		log.debug((create ? "Create: '" : "Update: '") + activityModel + "'");
		if (create) {
			connect(activity, process, "activityType2Process", true);
		}
		session.saveOrUpdate(activity);
		// Flushing after each activity writes its row before the flows that reference it are
		// created.
		session.flush();
		return activity;
	}
	
	/**
	 * Deletes the specific process data through hibernate 
	 * @param process
	 * @throws RTXException In case of expected failure
	 */
	public void deleteProcess(Object process) throws RTXException {
		try {
			// Deletes the process cascading the reachable objects
			PersistentEntityHelper persistentEntityHelper = new PersistentEntityHelper(service);
			persistentEntityHelper.deleteObject("Process", process, session, localContext);
		} catch (Throwable e) {
			throw new RTXException(new StringBuffer("Unable to delete the process: ").append(process).toString(), e);
		}
	}
}
