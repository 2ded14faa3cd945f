package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Abstract base class for all the BPM unit services
 */
public abstract class AbstractBPUnitService extends AbstractDBService implements RTXCachedContentUnitService, RTXOperationUnitService,
		RTXTransactionAware, RTXFormUnitService, RTXDynamicFormUnitService {

	protected static final String MANAGED_PROCESS_OIDS_PROPERTY_NAME = "managedProcessOids";
	protected static final String MANAGED_PROCESS_UUIDS_PROPERTY_NAME = "managedProcessUUIDs";

	protected HibernateService hbService;
	protected BPManager bpManager;
	protected ModelService ms;
	/**
	 * Field initializers run before the constructor body, so this helper is created while ms,
	 * hbService and bpManager are still null.
	 */
	protected BPHelper bpHelper = new BPHelper(this);

	public AbstractBPUnitService(String serviceId, RTXManager rtxManager, Element descr) throws RTXException {
		super(serviceId, rtxManager, descr);
		ms = rtxManager.getModelService();
		// "task.oid" is the request key read by getTaskOid and written by setTaskOid.
		ms.addGlobalPreservedParameter("task.oid");
		String dbServiceId = rtxManager.getModelService().getDatabaseId("Process");
		// The Hibernate service id is the database id of the Process entity plus ".hibernate",
		// e.g. "db1" gives "db1.hibernate".
		String hibernateServiceId = new StringBuffer(String.valueOf(dbServiceId)).append(".hibernate").toString();
		hbService = (HibernateService)rtxManager.getService(hibernateServiceId, HibernateService.class);
		bpManager = (BPManager)rtxManager.getService("_bpm");
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXContentUnitService#computeParameterValue(java.lang.String, java.util.Map, java.util.Map)
	 */
	public Object computeParameterValue(String parameterName, Map requestContext, Map sessionContext) throws RTXException {
		Object bean = getUnitBean(requestContext, sessionContext);
		// Without a unit bean no property lookup is attempted.
		if (bean == null) return null;
		return BeanHelper.getBeanProperty(bean, parameterName, this);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXTransactionAware#inTransaction(java.util.Map, java.util.Map)
	 */
	public void inTransaction(Map requestContext, Map sessionContext) throws RTXException {
		// A transaction is created only when the request has none, so repeated calls within one
		// request reuse it.
		DBTransaction dbTrn = locateDBTransaction(hbService, requestContext);
		if (dbTrn == null) {
			createAndStoreDBTransaction(hbService, requestContext);
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map, java.util.Map)
	 */
	public Object execute(Map requestContext, Map sessionContext) throws RTXException {
		return getUnitBean(requestContext, sessionContext);
	}

	/**
	 * Retrieve the internal bean object for this unit
	 *
	 * @param requestContext request context
	 * @param sessionContext session context
	 * @return internal bean object containing the unit's working values
	 * @throws RTXException error loading the unit's bean object
	 */
	protected Object getUnitBean(Map requestContext, Map sessionContext) throws RTXException {
		// The bean is cached per request under "_" plus the unit id. It is rebuilt when absent or
		// while an operation runs, so operations never reuse values from earlier in the request.
		// Either way the result is stored back.
		Object bean = requestContext.get(new StringBuffer(String.valueOf('_')).append(getId()).toString());
		if (bean == null || Boolean.TRUE.equals(requestContext.get("com.cyderex.rtx.IN_OPERATION"))) {
			bean = createUnitBean(requestContext, sessionContext);
		}
		requestContext.put(new StringBuffer(String.valueOf('_')).append(getId()).toString(), bean);
		return bean;
	}

	/**
	 * Create the internal unit bean object for this unit
	 *
	 * @param requestContext request context
	 * @param sessionContext session context
	 * @return internal bean object containing the unit's working values
	 * @throws RTXException error computing the bean object
	 */
	public abstract Object createUnitBean(Map requestContext, Map sessionContext) throws RTXException;

	/**
	 * Retrieve the related process instance
	 *
	 * @param activityInstance activity instance object
	 * @return the corresponding process instance object
	 * @throws RTXException error getting instance data
	 */
	protected Object getProcessInstance(Object activityInstance) throws RTXException {
		// The role field name comes from the helper, so it follows the model's naming.
		String roleName = bpHelper.getRoleFieldName("activityInstance2ProcessInstance");
		return BeanHelper.getBeanProperty(activityInstance, roleName, this);
	}

	/**
	 * Retrieve the OID of the related process instance
	 *
	 * @param activityInstance activity instance object
	 * @return the OID of the corresponding process instance object
	 * @throws RTXException error getting instance data or OID
	 */
	protected Object getProcessInstanceOid(Object activityInstance) throws RTXException {
		Object pi = getProcessInstance(activityInstance);
		String roleName = bpHelper.getAttributeFieldName("processInstanceOid");
		return BeanHelper.getBeanProperty(pi, roleName, this);
	}

	/**
	 * Retrieve the OID of the current activity instance
	 *
	 * @param requestContext request context
	 * @param raiseError true to raise an error if the task OID is not found.
	 * @return current activity instance OID
	 * @throws RTXException unable to get current task OID
	 */
	protected String getTaskOid(Map requestContext, boolean raiseError) throws RTXException {
		// With raiseError, blank counts as missing. Without it, an empty value comes back as null,
		// while a whitespace-only one is returned unchanged.
		String tid = BeanHelper.asString(requestContext.get("task.oid"));
		if (raiseError && StringUtils.isBlank(tid)) {
			throw new RTXException("Unable to recognize the current activity instance");
		}
		return StringUtils.defaultIfEmpty(tid, null);
	}

	/**
	 * Set the OID of the current activity instance
	 *
	 * @param activityInstanceOid activity instance OID
	 * @param requestContext request context
	 */
	protected void setTaskOid(Object activityInstanceOid, Map requestContext) {
		// A null OID removes the key instead of storing null.
		String taskOid = BeanHelper.asString(activityInstanceOid);
		logDebug(new StringBuffer("Set preserved task oid parameter: ").append(taskOid).toString());
		if (taskOid != null) {
			requestContext.put("task.oid", taskOid);
		}
		else {
			requestContext.remove("task.oid");
		}
	}

	/**
	 * Get the list of managed process OIDs
	 *
	 * @param requestContext request context
	 * @param sessionContext session context
	 * @return list of managed process OIDs
	 * @throws RTXException error getting list of managed process OIDs
	 */
	protected Object[] getManagedProcessOIDs(Map requestContext, Map sessionContext) throws RTXException {
		// Cached per request. An empty array counts as not cached, so an empty result is fetched
		// again on every call. Unlike the session overload, the operation flag is ignored here.
		Object oids[] = (Object[])requestContext.get("com.cyderex.bpm.MANAGED_PROCESS_OIDS");
		if (ArrayUtils.isEmpty(oids)) {
			oids = BeanHelper.asObjectArray(bpManager.getManagedProcessOIDs(requestContext));
			requestContext.put("com.cyderex.bpm.MANAGED_PROCESS_OIDS", oids);
		}
		return oids;
	}

	/**
	 * Get the list of managed process UUIDs
	 *
	 * @return list of managed process UUIDs
	 * @throws RTXException error getting list of managed process UUIDs
	 */
	protected Object[] getManagedProcessUUIDs() throws RTXException {
		// Taken from the model each call; never cached.
		return bpManager.getBPModel().getProcessUUIDs().toArray();
	}

	/**
	 * Get the list of managed process OIDs
	 *
	 * @param dbSession database session
	 * @param requestContext request context
	 * @param sessionContext session context
	 * @return list of managed process OIDs
	 * @throws RTXException error getting list of managed process OIDs
	 */
	protected Object[] getManagedProcessOIDs(Session dbSession, Map requestContext, Map sessionContext) throws RTXException {
		// Shares the cache key with the other overload, but also reloads while an operation runs,
		// using the given session.
		Object oids[] = (Object[])requestContext.get("com.cyderex.bpm.MANAGED_PROCESS_OIDS");
		boolean reload = ArrayUtils.isEmpty(oids) || Boolean.TRUE.equals(requestContext.get("com.cyderex.rtx.IN_OPERATION"));
		if (reload) {
			oids = BeanHelper.asObjectArray(bpManager.getManagedProcessOIDs(dbSession));
			requestContext.put("com.cyderex.bpm.MANAGED_PROCESS_OIDS", oids);
		}
		return oids;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXCachedContentUnitService#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXFormUnitService#getFieldValue(java.util.Map, java.lang.String)
	 */
	public Object getFieldValue(Map requestContext, String fieldName) throws RTXException {
		// Default form behavior: no field values, no validation, no fields and no work in the
		// hooks; form-based subclasses override these.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXFormUnitService#getValidationSupport()
	 */
	public ValidationSupport getValidationSupport() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXFormUnitService#localizeFields(java.lang.Object, java.util.Locale, java.util.Map)
	 */
	public void localizeFields(Object bean, Locale locale, Map requestContext) throws RTXException {
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXFormUnitService#postPopulate(java.lang.Object, java.util.Map, java.lang.String)
	 */
	public void postPopulate(Object bean, Map requestContext, String linkId) throws RTXException {
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXFormUnitService#resetFormFields(java.lang.Object, java.util.Map, java.lang.String)
	 */
	public void resetFormFields(Object bean, Map requestContext, String linkId) throws RTXException {
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXDynamicFormUnitService#getFields()
	 */
	public List getFields() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXDynamicFormUnitService#isFormBased()
	 */
	public boolean isFormBased() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXDynamicFormUnitService#isFormBasedParameter(java.lang.String)
	 */
	public boolean isFormBasedParameter(String parameterName) {
		return false;
	}

}
