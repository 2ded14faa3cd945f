package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.CheckedObjectField;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.units.bpm.metadata.MetadataStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Metadata unit service. This service is used by the Synchronizer Unit to perform the following
 * operations:
 * <ul>
 * <li>Verify the integrity of the metadata repository.</li>
 * <li>Synchronize the metadata repository.</li>
 * </ul> 
 */
public class MetadataUnitService extends AbstractBPUnitService {
	
	private final static String CHECKED_SUFFIX = "Checked";
	
	/**
	 * Operation to be performed by the unit. Possible values are:
	 * <ul>
	 * <li>verifyMetadata</li>
	 * <li>synchronizeMetadata</li>
	 * </ul>
	 */
	private String mode;
	
	/**
	 * Flag that indicates if several test users must be created and associated to the metadata.
	 */
	private boolean createTestUsers;	
	
	/**
	 * In case test users have to be created and associated to the metadata, this parameter indicates the number of test users
	 * associated to each swimlane.
	 */
	private int usersPerLane;
	
	/**
	 * Bean fields:
	 * <ol>
	 * <li>checked: collection of data set records checked by the user during the metadata verification phase.</li>
	 * </ol>
	 */
	protected List fields;
	
	/**
	 * Validation support instance.
	 */
	protected ValidationSupport validationSupport;
	
	/**
	 * Default constructor.
	 * 
	 * @param id unit service id
	 * @param rtx RTX manager
	 * @param descr descriptor element
	 */
	public MetadataUnitService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		mode = DescriptorHelper.getChildValue(descr, "Mode", true, this);
		// Only the exact lowercase "true" enables test users.
		createTestUsers = "true".equals(DescriptorHelper.getChildValue(descr, "CreateTestUsers", false, this));
		// UsersPerLane defaults to 2 when it is missing or not a number.
		usersPerLane = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "UsersPerLane", false, this), 2);
		
		// prepare bean fields
		fields = new ArrayList();
		fields.add(new CheckedObjectField(this));
		validationSupport = new ValidationSupport(this);
	}

	// Inherited
	public Object createUnitBean(Map localContext, Map sessionContext)
			throws RTXException {
		
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		boolean engineStopped = false;
		try {
			// stop engine
			if("synchronizeMetadata".equals(mode)) {
				engineStopped = bpManager.isRunning();
				bpManager.stop(localContext);
			}
			
			// An unrecognised mode skips both branches and only fills the managed process fields.
			if("synchronizeMetadata".equals(mode)) {
				// metadata synchronization mode
				// read processUUIDs parameter
				String[] processUUIDs = BeanHelper.asStringArray(localContext.get(getId() + ".processUUIDs"));
				bean.put(
						"updateSQL", 
						bpManager.updateMetadata(processUUIDs, createTestUsers, usersPerLane, localContext));
			} else if("verifyMetadata".equals(mode)) {
				// metadata verification mode
				MetadataStatus metadataStatus = bpManager.verifyMetadata(localContext);
				fillStatusBean(bean, metadataStatus, localContext, sessionContext);
			}
			
			// resume engine
			if("synchronizeMetadata".equals(mode)) {
				engineStopped = false;
				bpManager.start(localContext);
			}
			
			// managed process OIDs/UUIDs
			bean.put("managedProcessOids", getManagedProcessOIDs(localContext, sessionContext));
			bean.put("managedProcessUUIDs", getManagedProcessUUIDs());
			
		} catch (Throwable e) {
			logError("Unable to execute the metadata unit service", e);
			if (engineStopped) {
				try {
					bpManager.start(localContext);
				} catch (Throwable t) {
					logError("Unable to restart the process engine", t);
				}
			}
			if (Boolean.TRUE.equals(localContext
					.get("com.cyderex.rtx.IN_OPERATION"))) {
				// The error bean's name includes the current time, so each failure gets its own
				// name. It lasts for the request.
				SessionBean error = new SessionBean("error"
						+ System.currentTimeMillis(), sessionContext);
				error.setRequestDuration(true);
				error.put("errorMessage", e.getMessage());
				error.put("exception", e);
				bean.setResultCode("error");
				bean.setErrorMessage(e.getMessage());
				bean.setException(e);
				bean.put("errorInfo", error);
			} else {
				throw new RTXException(e);
			}
		} 	
		return bean;
	}
	
	/**
	 * Fill the bean representing the operation results when a new metadata verification is performed.
	 * 
	 * @param bean the bean representing the operation to be filled.
	 * @param metadataStatus an object representing the state of the metadata verification.
	 * @param localContext the local context.
	 * @param sessionContext the session context.
	 * @throws RTXException if an error occurs during the bean state creation.
	 */
	private void fillStatusBean(ExtendedOperationUnitBean bean, MetadataStatus metadataStatus, Map localContext, Map sessionContext) throws RTXException {
		
		bean.put("status", metadataStatus.getValue());
		List data = new ArrayList();
		boolean closeSession = false;
		Session session = null;
		try {

			// Hibernate session opening
			session = locateTransactionSession(hbService, localContext);
			if (session != null) {
				closeSession = false;
			} else {
				session = openSession(hbService, localContext, sessionContext);
				closeSession = true;
			}
			// process rows
			if(!metadataStatus.getProcessOids().isEmpty()) {
				Query query = session.createQuery(
						new StringBuffer("from ")
						.append(bpHelper.getEntityClassName("Process"))
						.append(" _p where _p.")
						.append(bpHelper.getAttributeFieldName("processOid")).append(" in(:oids)").toString());
				query.setParameterList("oids", metadataStatus.getProcessOids());
				for (Iterator iterator = query.iterate(); iterator.hasNext();) {
					Object process = iterator.next();
					Object processOid = bpHelper.getProcessOid(process);
					Object processUUID = bpHelper.getAttributeValue(process, "processUUID");
					Map processInfo = new HashMap();
					data.add(processInfo);
					for(Iterator i = ms.getAttributeIds("Process").iterator(); i.hasNext();) {
						String attrId = (String)i.next();
						Object value = bpHelper.getAttributeValue(process, attrId);
						processInfo.put(attrId, value);
						// Each attribute is stored under both its id and its field name, so the
						// page can read either key.
						processInfo.put(bpHelper.getAttributeFieldName(attrId), value);
					}					
					processInfo.put("status", metadataStatus.getProcessStatus(processOid));
					// The key is "processOid|processUUID". Rows for new processes have no OID and
					// use "|uuid". getFieldValue splits these keys back apart.
					processInfo.put("key", new StringBuffer().append(processOid).append("|").append(processUUID).toString());
					processInfo.put("details", metadataStatus.getMetadataDetails(processUUID));
				}
			}
			// new processes /BPD rows
			for (Iterator iterator = metadataStatus.getNewProcesses().iterator(); iterator.hasNext();) {
				com.cyderex.units.bpm.model.Process process = (com.cyderex.units.bpm.model.Process) iterator.next();
				Map processInfo = new HashMap();
				data.add(processInfo);
				processInfo.put(bpHelper.getAttributeFieldName("processName"), process.getName());
				processInfo.put("processName", process.getName());
				processInfo.put(bpHelper.getAttributeFieldName("processCode"), process.getCode());
				processInfo.put("processCode", process.getCode());
				processInfo.put(bpHelper.getAttributeFieldName("processDescription"), process.getDescription());
				processInfo.put("processDescription", process.getDescription());				
				processInfo.put(bpHelper.getAttributeFieldName("processUUID"), process.getUUID());
				processInfo.put("processUUID", process.getUUID());
				processInfo.put(bpHelper.getAttributeFieldName("processVersion"), process.getVersion());
				processInfo.put("processVersion", process.getVersion());
				processInfo.put("status", metadataStatus.getProcessStatus(process.getUUID()));
				// The empty OID part keeps the UUID at index 1, the same position it has in keys
				// of stored processes.
				processInfo.put("key", new StringBuffer("|").append(process.getUUID()).toString());
				processInfo.put("details", metadataStatus.getMetadataDetails(process.getUUID()));
			}
			// sort rows
			Collections.sort(data, new Comparator() {
				public int compare(Object o1, Object o2) {
					if(o1 instanceof Map && o2 instanceof Map) {
						int comp = BeanHelper.asString(((Map)o1).get("processName")).compareTo(
									BeanHelper.asString(((Map)o2).get("processName")));
						if(comp == 0) {
							comp= BeanHelper.asString(((Map)o1).get("processUUID")).compareTo(
									BeanHelper.asString(((Map)o2).get("processUUID")));
						}
						return comp;
					} else {
						return 0;		
					}
				}
			});
			
			// output data to client layer
			bean.put("data", data.toArray());
			
			// remove checked parameter field if any as it will not be needed anymore
			Object formBean = localContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
			if(formBean != null) {
				// The checked selection is cleared from the form bean so it is not reused after
				// this verification.
				BeanHelper.setBeanProperty(formBean, getId() + CHECKED_SUFFIX, null, this);
			}
		} catch (Throwable e) {
			// On failure the session is rolled back. The finally block closes it only if this
			// method opened it.
			rollback(session, closeSession);
			logError("Unable to execute the metadata unit service", e);
			if(e instanceof RTXException) {
				throw (RTXException)e;
			}
			throw new RTXException(e);
		} finally {
			close(session, closeSession);
		}	
	}
	
	// Inherited
	public boolean isFormBasedParameter(String parameterName) {
		// The suffix must not be at position 0. "unit1Checked" is form based, but "Checked0" is
		// not.
		if(parameterName != null && parameterName.indexOf(CHECKED_SUFFIX) > 0) {
			return true;
		}
		return false;
	}
	
	// Inherited
	public Object getFieldValue(Map formProperties, String fieldName) throws RTXException {
		
		// exit if not data fields to be computed
		if (fieldName.indexOf(CHECKED_SUFFIX) < 0) {
			return null;
		}
		
		// read and convert the checked parameter
		int index = NumberUtils.toInt(StringUtils.substringAfter(fieldName, CHECKED_SUFFIX));
		String[] checkedObjs = BeanHelper.asStringArray(formProperties.get(getId() + CHECKED_SUFFIX));
		String[] result = new String[checkedObjs.length];
		for(int i = 0; i < checkedObjs.length; i++) {
			result[i] = StringUtils.defaultIfEmpty(
					StringUtils.splitPreserveAllTokens(checkedObjs[i], "|")[index], null);
		}
		return result;
	}
	
	// Inherited
	public List getFields() {
		// A read-only view is returned so callers cannot change the field list.
		return ListUtils.unmodifiableList(fields);
	}

	// Inherited
	public ValidationSupport getValidationSupport() {
		return validationSupport;
	}
	
	public boolean isFormBased() {
		// Checked parameters apply only in verification mode.
		return "verifyMetadata".equals(mode);
	}
}
