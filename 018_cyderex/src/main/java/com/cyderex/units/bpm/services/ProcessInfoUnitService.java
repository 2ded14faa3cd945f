package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.ProcessParameters;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.ParametersHandler;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * The info process unit s service. This is responsible for performing the
 * actual unit lookup.
 */
public class ProcessInfoUnitService extends AbstractBPUnitService {

	/**
	 * The mode.
	 */
	private String mode;

	/**
	 * Flag controlling whether the previous activity instances are read.
	 */
	private boolean readPreviousInstances = false;

	/**
	 * Flag controlling whether the incoming user activity type OIDs are read.
	 */
	private boolean readIncomingUserActivityTypeOids = false;
	
	/**
	 * Flag controlling whether the incoming user activity instance OIDs are read.
	 */
	private boolean readincomingUserActivityInstanceOids = false;
	
	/**
	 * A new process info unit service.
	 * 
	 * @param id
	 *            the bean id.
	 * @param rtx
	 *            the runtime manager.
	 * @param descr
	 *            the unit descriptor.
	 * @throws RTXException
	 *             on errors.
	 */
	public ProcessInfoUnitService(final String id, final RTXManager rtx,
			final Element descr) throws RTXException {
		super(id, rtx, descr);
		this.mode = DescriptorHelper.getChildValue(descr, "Mode", true, this);
		Element outputs = DescriptorHelper.getChild(descr, "Outputs", true, this);
		// Each output flag is true only when the attribute text is exactly "true"; an absent
		// attribute reads as an empty string and leaves the flag off.
		this.readPreviousInstances = "true".equals(outputs.valueOf("@previousInstances"));
		this.readIncomingUserActivityTypeOids = "true".equals(outputs.valueOf("@incomingUserActivityTypeOids"));
		this.readincomingUserActivityInstanceOids = "true".equals(outputs.valueOf("@incomingUserActivityInstanceOids"));
	}

	/**
	 * Overriden method.
	 * 
	 * @param localContext
	 *            the local context.
	 * @param sessionContext
	 *            the session context.
	 * @return the unit bean.
	 * @throws RTXException
	 *             on errors.
	 */
	public Object createUnitBean(final Map localContext,
			final Map sessionContext) throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		// The "info" mode needs no Hibernate session, so it returns before any session is located
		// or opened. Any mode other than "info", "history" or "parameters" still opens a session
		// but only fills the managed process lists.
		if ("info".equals(this.mode)) {
			bean.put("managedProcessOids", 
					this.getManagedProcessOIDs(localContext, sessionContext));
			bean.put("managedProcessUUIDs", 
					this.getManagedProcessUUIDs());
			return bean;
		} else {
			boolean inTransaction = false;
			Session session = null;
			try {
				try {
					// A session bound to an enclosing transaction is reused; commitAndClose gets
					// true as its second argument only for a session opened by this call.
					session = this.locateTransactionSession(this.hbService, localContext);
					if (session != null) {
						inTransaction = true;
					} else {
						session = this.openSession(this.hbService, 
								localContext, 
								sessionContext);
					}
					if ("history".equals(this.mode)) {
						this.fillHistoryBean(bean, session, localContext, sessionContext);
					} else if ("parameters".equals(this.mode)) {
						this.fillParameterValuesBean(bean, session, localContext, sessionContext);
					}
					bean.put("managedProcessOids", 
							this.getManagedProcessOIDs(session, localContext, sessionContext));
					bean.put("managedProcessUUIDs", 
							this.getManagedProcessUUIDs());
				} finally {
					this.commitAndClose(session, !inTransaction);
				}
				return bean;
			} catch(Throwable e) {
				this.logError("Unable to execute the process unit service", e);
				if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
					return new ExtendedOperationUnitBean(false);
				} else {
					throw new RTXException(e);
				}
			}
		}
	}

	/**
	 * Fills the bean with the process parameter values.
	 * 
	 * @param bean
	 *            the unit bean.
	 * @param session
	 *            the Hibernate session.
	 * @param localContext
	 *            the local context.
	 * @param sessionContext
	 *            the session context.
	 * @throws RTXException
	 *             on errors.
	 */
	private void fillParameterValuesBean(ExtendedOperationUnitBean bean, 
			Session session, Map localContext, Map sessionContext) throws RTXException {
		String processInstanceOid = BeanHelper.asString(
				localContext.get(this.getId() + ".processInstanceOid")); //$NON-NLS-1$
		// Without a process instance OID, the bean reports zero rows and carries no "data" entry.
		if (StringUtils.isEmpty(processInstanceOid)) {
			bean.put("dataSize", new Integer(0)); //$NON-NLS-1$
		} else {
			BPHelper bpmhHelper = new BPHelper(this);
			Object processInstance = bpmhHelper.getProcessInstanceByOid(processInstanceOid, session);
			Object process = bpmhHelper.getProcessByProcessInstance(processInstance);
			ExecutionContext executionCtx = new ExecutionContext(localContext, 
					sessionContext, 
					session, 
					this);
			ParametersHandler parametersHelper = executionCtx.getParametersHandler();
			ProcessParameters parameterValues = parametersHelper.getProcessParameters(
					processInstance);
			com.cyderex.units.bpm.model.Process processModel = this.bpManager.getProcessModel(process);
			List data = new ArrayList();
			// One row for each parameter declared in the process model, in model order. "length"
			// is the number of values, so a parameter holding three values gives length 3.
			Iterator iterator = processModel.getParameters().iterator();
			while (iterator.hasNext()) {
				Parameter parameterModel = (Parameter) iterator.next();
				String type = parameterModel.getType();
				Object[] values = BeanHelper.asObjectArray(
						parameterValues.get(parameterModel.getName()));
				Map row = new HashMap();
				row.put("name", parameterModel.getName());
				row.put("type", type);
				row.put("values", values);
				row.put("length", new Integer(values.length));
				// "hasCases" is set only when the model defines case values; otherwise the key is
				// absent rather than false.
				if (!parameterModel.getCaseValues().isEmpty()) {
					row.put("hasCases", Boolean.TRUE);
				}
				data.add(row);
			}
			bean.put("data", data.toArray());
			bean.put("dataSize", new Integer(data.size()));
		}
	}

	/**
	 * Fills the bean with the history information of the process.
	 * 
	 * @param bean
	 *            the unit bean.
	 * @param session
	 *            the Hibernate session.
	 * @param localContext
	 *            the local context.
	 * @param sessionContext
	 *            the session context.
	 * @throws RTXException
	 *             on errors.
	 */
	private void fillHistoryBean(ExtendedOperationUnitBean bean, 
			Session session, Map localContext, Map sessionContext) throws RTXException {
		// Each output is computed only when its flag is set, so outputs that were not requested
		// are absent from the bean.
		if (this.readPreviousInstances) {
			String activityInstanceOid = this.getActivityInstanceOid(localContext);
			List activityInstanceOids = this.getHistory(activityInstanceOid, session);
			bean.put("previousActivityInstanceOids", activityInstanceOids.toArray());
		}
		if (this.readIncomingUserActivityTypeOids) {
			String activityTypeOid = BeanHelper.asString(localContext.get( 
					this.getId() + '.' + "activityTypeOid"));
			// When no activity type OID is passed, the type of the current activity instance is
			// used instead. If that is also blank, the lookup below yields an empty list.
			if (StringUtils.isBlank(activityTypeOid)) { //try with the activity instanceoid
				String activityInstanceOid = this.getActivityInstanceOid(localContext);
				if (!StringUtils.isBlank(activityInstanceOid)) {
					Object activityInstance = this.bpHelper.getActivityInstanceByOid(activityInstanceOid, session);
					Object activityType = this.bpHelper.getActivityType(activityInstance);
					activityTypeOid = BeanHelper.asString(this.bpHelper.getActivityTypeOid(activityType));
				}
			}
			List activityTypeOids = this.getIncomingUserActivityTypeOids(activityTypeOid, session);
			bean.put("incomingUserActivityTypeOids", 
					activityTypeOids.toArray());
		}
		if (this.readincomingUserActivityInstanceOids) {
			String activityInstanceOid = this.getActivityInstanceOid(localContext);
			List activityInstanceOids = this.getIncomingUserActivityInstanceOids(
					activityInstanceOid, session);
			bean.put("incomingUserActivityInstanceOids", 
					activityInstanceOids.toArray());
		}
	}
	
	/**
	 * Returns the activity OID to be used as starting point to compute the 
	 * history of the current process.
	 * 
	 * @param localContext
	 *            the local context.		
	 * @return OID.
	 * @throws RTXException
	 *             on errors.
	 */
	private String getActivityInstanceOid(Map localContext) throws RTXException {
		// The explicit unit input takes precedence; the task OID from the context is the fallback.
		String activityInstanceOid = BeanHelper.asString(localContext.get( 
				this.getId() + '.' + "activityInstanceOid")); //$NON-NLS-1$
		if (StringUtils.isBlank(activityInstanceOid)) {
			activityInstanceOid = this.getTaskOid(localContext, false);
		}
		return activityInstanceOid;
	}
	
	/**
	 * Returns the incoming activity type OIDs.
	 * @param activityTypeOid
	 *            the activity type OID.
	 * @param session 
	 *            the Hibernate session.
	 * @return a list of incoming activity type OIDs.
	 * @throws RTXException
	 *             on errors.
	 */
	private List getIncomingUserActivityTypeOids(String activityTypeOid, Session session) 
			throws RTXException {
		// A blank OID gives the shared unmodifiable empty list; callers only read it through
		// toArray.
		if (StringUtils.isBlank(activityTypeOid)) {
			return ListUtils.EMPTY_LIST;
		}
		Object activityType = bpHelper.getActivityTypeByOid(activityTypeOid, session);
		// The LinkedHashSet keeps user activity types in discovery order. The separate visited set
		// stops the walk from looping on cycles in the type graph.
		Set previousUserTypes = this._getIncomingUserActivityTypeOids(
				activityType, 
				session, 
				new LinkedHashSet(), 
				new HashSet());
		if (previousUserTypes == null) {
			return ListUtils.EMPTY_LIST;
		}
		List result = new ArrayList();
		Iterator iterator = previousUserTypes.iterator();
		while (iterator.hasNext()) {
			result.add(this.bpHelper.getAttributeValue(iterator.next(), "activityTypeOid"));
		}
		return result;
	}

	/**
	 * Returns the incoming user activity types.
	 * @param activityType 
	 *            the activity type.
	 * @param session 
	 *            the Hibernate session.
	 * @param activityTypes 
	 *            the collected user activity types.
	 * @param visitedTypes 
	 *            the already visited activity types.
	 * @return the incoming user activity types.
	 * @throws RTXException
	 *             on errors.
	 */
	private Set _getIncomingUserActivityTypeOids(Object activityType, 
			Session session, Set activityTypes, Set visitedTypes) throws RTXException {
		// Walks predecessor types backwards. A user-executed predecessor is collected and the walk
		// stops there; any other predecessor is looked through recursively. For user A -> gateway
		// -> B, asking for B yields A, not the gateway.
		List previousTypes = this.bpHelper.getPreviousActivityTypes(activityType, 
				false);
		Iterator iterator = previousTypes.iterator();
		while (iterator.hasNext()) {
			Object previousType = iterator.next();
			if (visitedTypes.contains(previousType)) {
				continue;
			}
			visitedTypes.add(previousType);
			Activity previousTypeInfo = this.bpManager.getActivityTypeModel(previousType);
			if (previousTypeInfo.isUserExecution()) {
				activityTypes.add(previousType);
			} else {
				this._getIncomingUserActivityTypeOids(previousType, 
						session, 
						activityTypes, 
						visitedTypes);
			}
		}
		return activityTypes;
	}

	/**
	 * Returns the incoming activity instance OIDs.
	 * @param activityInstanceOid
	 *            the activity instance OID.
	 * @param session 
	 *            the Hibernate session.
	 * @return a list of incoming activity instance OIDs.
	 * @throws RTXException
	 *             on errors.
	 */
	private List getIncomingUserActivityInstanceOids(
			String activityInstanceOid, Session session) throws RTXException {
		if (StringUtils.isBlank(activityInstanceOid)) {
			return ListUtils.EMPTY_LIST;
		}
		Object activityInstance = this.bpHelper.getActivityInstanceByOid(
				activityInstanceOid, session);
		// The result set doubles as the visited set, so only user-executed instances are skipped
		// when they are met again.
		Set previousUserInstances = this._getIncomingUserActivityInstanceOids(
				activityInstance, session, new LinkedHashSet());
		if (previousUserInstances == null) {
			return ListUtils.EMPTY_LIST;
		}
		List result = new ArrayList();
		Iterator iterator = previousUserInstances.iterator();
		while (iterator.hasNext()) {
			result.add(this.bpHelper.getAttributeValue(iterator.next(), "activityInstanceOid"));
		}
		return result;
	}

	/**
	 * Returns the incoming user activity instances.
	 * @param activityInstance 
	 *            the activity instance.
	 * @param session 
	 *            the Hibernate session.
	 * @param activityInstances 
	 *            the collected user activity instances.
	 * @return the incoming user activity instances.
	 * @throws RTXException
	 *             on errors.
	 */
	private Set _getIncomingUserActivityInstanceOids(
			Object activityInstance, Session session, 
			LinkedHashSet activityInstances) throws RTXException {
		
		// Same backward walk as for types, but over the links between instances: it stops at
		// user-executed predecessors and recurses through the others.
		Collection previousInstances = this.bpHelper.getConnectedObjects(
				activityInstance, 
				"nextActivityInstance2PreviousActivityInstances");
		Iterator iterator = previousInstances.iterator();
		while (iterator.hasNext()) {
			Object previousInstance = iterator.next();
			if (activityInstances.contains(previousInstance)) {
				continue;
			}
			Object previousType = this.bpHelper.getActivityType(previousInstance);
			Activity previousTypeInfo = this.bpManager.getActivityTypeModel(previousType);
			if (previousTypeInfo.isUserExecution()) {
				activityInstances.add(previousInstance);
			} else {
				this._getIncomingUserActivityInstanceOids(previousInstance, 
						session, 
						activityInstances);
			}
		}
		return activityInstances;
	}

	/**
	 * Returns the complete object history.
	 *
	 * @param activityInstanceOid OID of the current activity instance id
	 *            
	 * @param session the Hibernate session.
	 * @return the activity history.
	 */
	private List getHistory(String activityInstanceOid, Session session) throws RTXException {
		if (StringUtils.isBlank(activityInstanceOid)) {
			return ListUtils.EMPTY_LIST;
		}
		Object activityInstance = this.bpHelper.getActivityInstanceByOid(
				activityInstanceOid, session);
		// Collects predecessor instances of the same process instance depth-first, in discovery
		// order.
		Set history = this._getHistory(activityInstance, session, new LinkedHashSet());
		if (history == null) {
			return ListUtils.EMPTY_LIST;
		}
		List result = new ArrayList();
		Iterator iterator = history.iterator();
		while (iterator.hasNext()) {
			activityInstance = iterator.next();
			Object activityType = this.bpHelper.getActivityType(activityInstance);
			String exec = BeanHelper.asString(
					this.bpHelper.getAttributeValue(activityType, "activityTypeExecution"));
			String type = BeanHelper.asString(
					this.bpHelper.getAttributeValue(activityType, "activityTypeType"));
			// User-executed activities and every non-gateway activity are kept; the four gateway
			// types are dropped.
			if ("user".equals(exec)) {
					result.add(this.bpHelper.getAttributeValue(activityInstance, 
								"activityInstanceOid"));
			} else if (type.equals("exclusivegateway") ||
					type.equals("inclusivegateway") ||
					type.equals("parallelgateway") ||
					type.equals("exclusiveeventgateway")) {
				//gateways are left out of the history
			} else {
				//other type are included nonetheless
				result.add(this.bpHelper.getAttributeValue(activityInstance, 
						"activityInstanceOid"));
			}
		}
		return result;
	}
	
	/**
	 * Returns the complete object history.
	 *
	 * @param activityInstance the current activity instance
	 *              
	 * @param session the Hibernate session.
	 * @param activityInstances the collected activity instances.
	 * @return the activity history.
	 */
	private Set _getHistory(Object activityInstance, Session session, Set activityInstances) throws RTXException {
		// The process instance of the starting activity bounds the walk.
		Object processInstance = this.bpHelper.getProcessInstance(activityInstance);
		Collection previousInstances = this.bpHelper.getConnectedObjects(
				activityInstance, 
				"nextActivityInstance2PreviousActivityInstances");
		Iterator iterator = previousInstances.iterator();
		while (iterator.hasNext()) {
			Object previousInstance = iterator.next();
			if (activityInstances.contains(previousInstance)) {
				continue;
			}
			// A predecessor in another process instance ends the walk at this level, and its
			// remaining siblings are not visited.
			if (!processInstance.equals(this.bpHelper.getProcessInstance(previousInstance))) {
				return activityInstances;
			}
			// Each instance is added before its own predecessors, so along every branch the
			// nearest instances come first.
			activityInstances.add(previousInstance);
			this._getHistory(previousInstance, session, activityInstances);
		}	
		return activityInstances;
	}
	
}
