/*
 * Runs one process-management action chosen by the descriptor's Mode: cancel process instances,
 * delete process instances and processes, or assign an activity instance to a user and group. Each
 * input is read from the local context under a key prefixed with this unit's id. Whatever the
 * mode, the result bean then gets the managed process OIDs and UUIDs. Failures are logged; outside
 * an operation they are rethrown wrapped in RTXException, and inside one they are recorded on the
 * bean along with a request-scoped error bean.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.IProcessController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ProcessUtilsUnitService extends AbstractBPUnitService {

	private String mode;

	public ProcessUtilsUnitService(String id, RTXManager manager,
			Element descriptor) throws RTXException {
		super(id, manager, descriptor);
		// A Mode other than the three handled values performs no action, but the bean still
		// receives the managed process lists.
		mode = DescriptorHelper.getChildValue(descriptor, "Mode", true, this);
	}

	public Object createUnitBean(Map localContext, Map requestContext)
			throws RTXException {
		ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
		try {
			// The constant is on the left, so a null mode falls through without a
			// NullPointerException.
			if("cancelProcessInstance".equals(mode)) {
				String[] processInstanceOids = BeanHelper.asStringArray(localContext
						.get(getId() + ".processInstanceOids"));
				// Blank entries are not filtered here, unlike in deleteProcess, and the controller
				// is called once for each OID.
				if(!ArrayUtils.isEmpty(processInstanceOids)) {
					IProcessController pc = this.bpManager.getProcessController();
					for(int i = 0; i < processInstanceOids.length; i++) {
						pc.cancelProcessInstance(processInstanceOids[i], localContext, requestContext);
					}
				}
			} else if("deleteProcess".equals(mode)) {
				IProcessController pc = this.bpManager.getProcessController();
				// Blank and null entries are dropped before deleting, so {"7", "", null} becomes
				// {"7"}.
				String[] processInstanceOids = removeNullValues(BeanHelper.asStringArray(localContext
						.get(getId() + ".processInstanceOids")));
				if(!ArrayUtils.isEmpty(processInstanceOids)) {
					pc.deleteProcessInstances(processInstanceOids, localContext, requestContext);
				}
				// Process instances are deleted before processes, and each list is acted on only
				// when it is non-empty.
				String[] processOids = removeNullValues(BeanHelper.asStringArray(localContext
						.get(getId() + ".processOids")));
				if(!ArrayUtils.isEmpty(processOids)) {
					pc.deleteProcesses(processOids, localContext, requestContext);
				}
			} else if("assignActivity".equals(mode)) {
				String activityInstanceOid = BeanHelper.asString(localContext
						.get(getId() + ".activityInstanceOid"));
				// A blank activity OID skips the assignment, so no user or group is read.
				if(!StringUtils.isBlank(activityInstanceOid)) {
					// "$$NULL$$" explicitly clears the assignment
					String userOid = BeanHelper.asString(localContext
							.get(getId() + ".userOid"));
					if("$$NULL$$".equals(userOid))
						userOid = null;
					String groupOid = BeanHelper.asString(localContext
							.get(getId() + ".groupOid"));
					if("$$NULL$$".equals(groupOid))
						groupOid = null;
					IProcessController pc = this.bpManager.getProcessController();
					// The group OID comes before the user OID in this call, and either may be null
					// after the sentinel check.
					pc.assignActivity(activityInstanceOid, groupOid, userOid, localContext, requestContext);
				}
			}
			// This runs after every mode, including when no action was taken.
			unitBean.put("managedProcessOids", this.getManagedProcessOIDs(localContext, requestContext));
			unitBean.put("managedProcessUUIDs", this.getManagedProcessUUIDs());
		} catch (Throwable exception) {
			logError("Unable to execute the process utils unit service",
					exception);
			// The IN_OPERATION flag decides between propagating the failure and returning an
			// "error" bean.
			if (!Boolean.TRUE
					.equals(localContext.get("com.cyderex.rtx.IN_OPERATION")))
				throw new RTXException(exception);
			// The error bean's name carries the current millisecond time, which keeps separate
			// failures apart.
			SessionBean errorBean = new SessionBean("error"
					+ System.currentTimeMillis(), requestContext);
			errorBean.setRequestDuration(true);
			errorBean.put("errorMessage", exception.getMessage());
			errorBean.put("exception", exception);
			unitBean.setResultCode("error");
			unitBean.setErrorMessage(exception.getMessage());
			unitBean.setException(exception);
			unitBean.put("errorInfo", errorBean);
		}
		return unitBean;
	}

	/**
	 * Returns a new array of the non-blank entries in their original order. If nothing is left, it
	 * returns a zero-length array, so the callers' isEmpty checks skip the controller call.
	 */
	private String[] removeNullValues(String[] values) {
		List list = new ArrayList();
		for (int i = 0; i < values.length; i++) {
			if (!StringUtils.isBlank(values[i]))
				list.add(values[i]);
		}
		return (String[]) list.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
}
