/*
 * Builds OID lists for the current user: start events their groups may start, activity instances
 * assigned to them filtered by status, and the process instances that own those activities. Each
 * list is produced only when its flag on the Outputs element is set. The work uses the Hibernate
 * session of an enclosing transaction when there is one; otherwise it opens a session here, and
 * commitAndClose runs in finally either way. Group OIDs come from the local context when supplied,
 * or else from the user's groups. The activity-instance OIDs feed the process-instance lookup.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

public class UserActivitiesUnitService extends AbstractBPUnitService {

	private boolean readStartEvents;

	private boolean readActivities;

	private boolean readProcessInstances;

	private String activityStatus;

	public UserActivitiesUnitService(String id, RTXManager manager,
			Element descriptor) throws RTXException {
		super(id, manager, descriptor);
		Element outputs = DescriptorHelper.getChild(descriptor, "Outputs",
				true, this);
		// Each flag is true only when the attribute text is exactly "true"; a missing attribute
		// gives false.
		readStartEvents = "true".equals(outputs.valueOf("@startEvents"));
		readActivities = "true".equals(outputs.valueOf("@activities"));
		readProcessInstances = "true"
				.equals(outputs.valueOf("@processInstances"));
		// This optional filter is turned into concrete status names by getActivityStatuses.
		activityStatus = DescriptorHelper.getChildValue(descriptor,
				"StatusFilter", false, this);
	}

	public Object createUnitBean(Map localContext, Map requestContext)
			throws RTXException {
		ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
		// Records whether the session was borrowed from a transaction, so the finally block can
		// pass !inTrans and let commitAndClose treat an own session differently from a borrowed
		// one.
		boolean inTrans = false;
		Session session = null;
		try {
			try {
				session = locateTransactionSession(hbService, localContext);
				if (session != null)
					inTrans = true;
				else
					session = this.openSession(hbService, localContext,
							requestContext);
				Object[] processOids = getManagedProcessOIDs(session, localContext,
						requestContext);
				unitBean.put("managedProcessOids", processOids);
				unitBean.put("managedProcessUUIDs", this.getManagedProcessUUIDs());
				Object user = this.bpHelper.getUser(requestContext, session);
				// Without a user, the bean holds only the managed-process entries; the finally
				// block still runs.
				if (user == null)
					return unitBean;
				Object[] groupOids = getGroupOids(localContext, requestContext,
						session);
				if (readStartEvents) {
					Object[] startEventOids = getStartEventOids(processOids,
							groupOids, session);
					unitBean.put("startEventOids", startEventOids);
				}
				// This stays null when activities are not read, and getProcessInstanceOids then
				// queries them itself.
				Object[] activityInstanceOids = (Object[]) null;
				if (readActivities) {
					activityInstanceOids = getActivityInstanceOids(processOids,
							groupOids, user, session);
					unitBean.put("activityInstanceOids", activityInstanceOids);
				}
				if (readProcessInstances) {
					Object[] processInstanceOids = getProcessInstanceOids(
							processOids, groupOids, activityInstanceOids, user,
							session);
					unitBean.put("processInstanceOids", processInstanceOids);
				}
			} finally {
				commitAndClose(session, !inTrans);
			}
			return unitBean;
		} catch (Throwable exception) {
			logError("Unable to execute the process unit service", exception);
			// Inside an operation, a failure returns a bean built with false instead of throwing.
			if (Boolean.TRUE
					.equals(localContext.get("com.cyderex.rtx.IN_OPERATION")))
				return new ExtendedOperationUnitBean(false);
			throw new RTXException(exception);
		}
	}

	private Object[] getStartEventOids(Object[] processOids, Object[] groupOids,
			Session session) throws RTXException {
		String[] activityTypes = { "startevent" };
		Query query = bpManager.getActivityTypeOidsQuery(session, processOids,
				activityTypes, groupOids, "user");
		// A null query gives an empty array, with no query executed.
		if (query == null)
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		return query.list().toArray();
	}

	private Object[] getActivityInstanceOids(Object[] processOids, Object[] groupOids,
			Object user, Session session) throws RTXException {
		Object userOid = bpHelper.getAttributeValue(user, "userOID");
		Query query = bpManager.getUserActivityInstancesQuery(session, processOids,
				userOid, groupOids, this.getActivityStatuses());
		if(query == null)
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		List oids = new ArrayList();
		Class oidType = ms.getAttributeJavaType("activityInstanceOid");
		Iterator iterator = query.iterate();
		while (iterator.hasNext()) {
			// Each row is read as strings: column 0 is the OID and column 1 a kind. Only rows
			// whose kind is "user" are kept, and their OID is converted to the Java type of the
			// activityInstanceOid attribute.
			String[] item = BeanHelper.asStringArray(iterator.next());
			if ("user".equals(item[1])) {
				String oid = BeanHelper.asString(item[0]);
				oids.add(ConvertUtils.convert(oid, oidType));
			}
		}
		return oids.toArray();
	}

	private Object[] getProcessInstanceOids(Object[] processOids, Object[] groupOids,
			Object[] activityInstanceOids, Object user, Session session)
			throws RTXException {
		// An empty array also triggers the query. This happens when readActivities is off, or when
		// no activity was found, in which case the query runs again.
		if (ArrayUtils.isEmpty(activityInstanceOids))
			activityInstanceOids = getActivityInstanceOids(processOids,
					groupOids, user, session);
		// A set collapses duplicates, so two activities in the same process instance yield one
		// OID; the order of the result is not defined.
		Set oids = new HashSet();
		for (int i = 0; i < activityInstanceOids.length; i++) {
			Object activityOid = activityInstanceOids[i];
			Object activityInstance = bpHelper.getActivityInstanceByOid(
					activityOid, session);
			Object processInstance = this.bpHelper
					.getProcessInstance(activityInstance);
			oids.add(bpHelper.getProcessInstanceOid(processInstance));
		}
		return oids.toArray();
	}

	private Object[] getGroupOids(Map localContext, Map requestContext,
			Session session) throws RTXException {
		// The user is fetched here but used only when the context supplies no group OIDs.
		Object user = this.bpHelper.getUser(requestContext, session);
		String[] groupOids = BeanHelper.asStringArray(localContext
				.get(getId() + ".groupOids"));
		if (!ArrayUtils.isEmpty(groupOids)) {
			// Supplied group OIDs are converted to the groupOID attribute type and replace the
			// user's own groups completely.
			Object[] convertedGroupOids = (Object[]) ConvertUtils.convert(
					groupOids, ms.getAttributeJavaType("groupOID"));
			return convertedGroupOids;
		}
		Set oids = new HashSet();
		Iterator iterator = bpHelper.getUserGroups(user).iterator();
		while (iterator.hasNext()) {
			oids.add(bpHelper.getAttributeValue(iterator.next(), "groupOID"));
		}
		return oids.toArray();
	}

	/**
	 * "runnable" maps to ready and active, "abort" to aborted, and a blank filter to all four
	 * statuses. Any other value is passed through as the only status, so "completed" gives
	 * {"completed"}.
	 */
	private String[] getActivityStatuses() {
		Set statusSet = new HashSet();
		if ("runnable".equals(activityStatus)) {
			statusSet.add("ready");
			statusSet.add("active");
		} else if ("abort".equals(activityStatus)) {
			statusSet.add("aborted");
		} else if (StringUtils.isBlank(activityStatus)) {
			statusSet.add("ready");
			statusSet.add("active");
			statusSet.add("aborted");
			statusSet.add("completed");
		} else {
			statusSet.add(activityStatus);
		}
		// The array's order comes from the HashSet, so callers must not rely on it.
		return (String[]) statusSet.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
}
