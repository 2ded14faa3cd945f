/*
 * Collects the data one diagram activity needs for display: its model, the processes linked to it,
 * and, once set, its runtime instance data and its on-screen coordinates. The constructor works
 * only from the model, building LinkedProcessInfo wrappers for the processes that lead into the
 * activity and the one it leads to. setInstanceData and setUser then fill in runtime fields
 * through an ExecutionContext helper, and setCoords records the box position as numbers and as a
 * comma string. Both linked-process arrays stay null rather than empty when nothing is found, and
 * the instance fields stay null until setInstanceData is called.
 */
package com.cyderex.units.bpm.diagram;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.LinkedProcess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ActivityInfo {

	private final Activity activityModel;
	/**
	 * Null when there are no incoming linked processes; otherwise it holds LinkedProcessInfo
	 * objects.
	 */
	private Object[] parentProcesses;
	/**
	 * Null unless the model has a linked process; when set, it holds exactly one
	 * LinkedProcessInfo.
	 */
	private Object[] subProcesses;
	private Object user;
	private String userName;

	// Instance data
	private Object activityInstance;
	private String status;
	private Timestamp timestamp;
	private String eventId;
	private Object activityInstanceOid;
	private Object parentActivityInstanceOid;
	private Object parentProcessInstanceOid;
	private Object[] subProcessInstanceOids;

	// Location data
	private int x;
	private int y;
	private int x2;
	private int y2;
	private String coords;

	public ActivityInfo(Activity model) {
		activityModel = model;

		List temp = new ArrayList();
		// A set, so a LinkedProcess that reaches both the activity and one of its boundary events
		// is counted once.
		Set incomingLinkedProcesses = new HashSet();
		if (activityModel.getIncomingLinkedProcesses() != null) {
			incomingLinkedProcesses.addAll(activityModel.getIncomingLinkedProcesses());
		}
		for (Iterator iterator = activityModel.getBoundaryEvents().iterator(); iterator.hasNext();) {
			BoundaryEvent boundaryEvent = (BoundaryEvent) iterator.next();
			// Only catchmessage boundary events contribute their incoming links to the parent
			// list.
			if ("catchmessage".equals(boundaryEvent.getType()) && boundaryEvent.getIncomingLinkedProcesses() != null) {
				incomingLinkedProcesses.addAll(boundaryEvent.getIncomingLinkedProcesses());
			}
		}
		for (Iterator iterator = incomingLinkedProcesses.iterator(); iterator.hasNext();) {
			LinkedProcess linkedProcess = (LinkedProcess) iterator.next();
			// The parent is the process that owns the source event of the link.
			com.cyderex.units.bpm.model.Process parentProcessModel = linkedProcess.getSourceEvent().getProcess();
			LinkedProcessInfo lp = new LinkedProcessInfo();
			lp.processModel = parentProcessModel;
			temp.add(lp);
		}
		if (!temp.isEmpty()) {
			parentProcesses = temp.toArray();
		}

		temp = new ArrayList();
		if (activityModel.getLinkedProcessModel() != null) {
			LinkedProcess linkedProcess = activityModel.getLinkedProcessModel();
			LinkedProcessInfo lp = new LinkedProcessInfo();
			// Unlike parents, the sub process is the link's target process.
			lp.processModel = linkedProcess.getTargetProcess();
			temp.add(lp);
		}
		if (!temp.isEmpty()) {
			subProcesses = temp.toArray();
		}
	}

	/**
	 * Inner class wrapping one linked process model for display through its UUID, model and name.
	 */
	public class LinkedProcessInfo {
		com.cyderex.units.bpm.model.Process processModel;

		public Object getUuid() {
			return processModel.getUUID();
		}

		public Object getModel() {
			return processModel;
		}

		public String getName() {
			return processModel.getName();
		}
	}

	public Activity getModel() {
		return activityModel;
	}

	public String getUuid() {
		return activityModel.getUUID();
	}

	public Object[] getParentProcesses() {
		return parentProcesses;
	}

	public Object[] getSubProcesses() {
		return subProcesses;
	}

	protected void setUser(Object user, ExecutionContext executionCtx) throws RTXException {
		this.user = user;
		// The user name is read from the user object's "userName" attribute and converted to a
		// string.
		this.userName = BeanHelper.asString(executionCtx.getHelper().getAttributeValue(user, "userName"));
	}

	public Object getUser() {
		return user;
	}

	public String getUserName() {
		return userName;
	}

	protected void setInstanceData(Object activityInstance, ExecutionContext executionCtx) throws RTXException {
		this.activityInstance = activityInstance;
		this.activityInstanceOid = executionCtx.getHelper().getActivityInstanceOid(activityInstance);
		// The status must be read before the timestamp, because the timestamp lookup below uses
		// it.
		this.status = (String) executionCtx.getHelper().getAttributeValue(activityInstance, "activityInstanceStatus");
		this.timestamp = executionCtx.getStatusHandler().getActivityInstanceStatusTimestamp(activityInstance, status);
		this.eventId = BeanHelper.asString(executionCtx.getHelper().getAttributeValue(activityInstance,
				"activityInstanceEventId"));

		Object callerActivityInstance = executionCtx.getLinkedProcessHandler().getCallerActivityInstance(activityInstance);
		// A caller activity instance means this instance runs in a called process, so the parent
		// OIDs are recorded; otherwise the sub process instance OIDs are looked up instead, so at
		// most one of the two sides is filled.
		if (callerActivityInstance != null) {
			this.parentActivityInstanceOid = executionCtx.getHelper().getActivityInstanceOid(callerActivityInstance);
			this.parentProcessInstanceOid = executionCtx.getHelper().getProcessInstanceOid(
					executionCtx.getHelper().getProcessInstance(callerActivityInstance));
		} else {
			this.subProcessInstanceOids = getLinkedProcessInstanceOids(activityModel, activityInstance, executionCtx);
		}
	}

	/**
	 * For the listed sending and sub-process types, it follows the instance's links to next
	 * activity instances and keeps the process instance OID of each one running in a different
	 * process; it returns an empty array when none do, and null for all other types.
	 */
	private static Object[] getLinkedProcessInstanceOids(Activity activityModel, Object activityInstance,
			ExecutionContext executionCtx) throws RTXException {
		String type = activityModel.getType();
		if ("subprocess".equals(type) || "throwmessage".equals(type) || "endmessage".equals(type)
				|| "throwsignal".equals(type) || "endsignal".equals(type)) {
			List result = new ArrayList();
			Object processInstance = executionCtx.getHelper().getProcessInstance(activityInstance);
			Collection nextActivityInstances = executionCtx.getHelper().getConnectedObjects(activityInstance,
					"previousActivityInstance2NextActivityInstances");
			for (Iterator iterator = nextActivityInstances.iterator(); iterator.hasNext();) {
				Object nextActivityInstance = iterator.next();
				Object nextProcessInstance = executionCtx.getHelper().getProcessInstance(nextActivityInstance);
				// Next instances in the same process are ordinary successors, not linked
				// processes, so they are skipped; the same OID can be added more than once if
				// several next instances share a process.
				if (!processInstance.equals(nextProcessInstance)) {
					result.add(executionCtx.getHelper().getProcessInstanceOid(nextProcessInstance));
				}
			}
			return result.toArray();
		} else {
			return null;
		}
	}

	protected void setStatus(String status) {
		this.status = status;
	}

	public Object getActivityInstanceOid() {
		return activityInstanceOid;
	}

	public Object getActivityInstance() {
		return activityInstance;
	}

	public Object getParentProcessInstanceOid() {
		return parentProcessInstanceOid;
	}

	public Object getParentActivityInstanceOid() {
		return parentActivityInstanceOid;
	}

	public Object[] getSubProcessInstanceOids() {
		return subProcessInstanceOids;
	}

	public String getEventId() {
		return eventId;
	}

	public String getStatus() {
		return status;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * Stores the two corners; for example, (10, 20, 100, 40) gives x2 110, y2 60 and coords
	 * "10,20,110,60".
	 */
	protected void setCoords(int x, int y, int width, int height) {
		this.x = x;
		this.x2 = x + width;
		this.y = y;
		this.y2 = y + height;
		this.coords = new StringBuffer().append(x).append(",").append(y).append(",").append(x2).append(",").append(y2)
				.toString();
	}

	public int getX() {
		return x;
	}

	public int getX2() {
		return x2;
	}

	public int getY() {
		return y;
	}

	public int getY2() {
		return y2;
	}

	public String getCoords() {
		return coords;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(activityModel.toString());
		// The OID is appended only once instance data has been set.
		if (activityInstance != null) {
			sb.append(new StringBuffer("[activityInstanceOid:").append(activityInstanceOid).append("]").toString());
		}
		return sb.toString();
	}
}
