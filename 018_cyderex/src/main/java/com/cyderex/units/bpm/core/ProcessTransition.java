/*
 * Describes one move the process should make next. The moves are starting a process, following
 * normal flow or a boundary event, resuming, saving, leaving or rolling back an activity, or
 * recording an error, abort or cancel. Each static factory creates the transition with its type
 * and fills only the fields that type uses, leaving the rest null. Only these factories assign the
 * fields, so they stay fixed once built. Error and abort transitions keep their reason and
 * exception in the properties inherited from BasicOperationUnitBean. Parameter maps are copied
 * into a fresh ProcessParameters with every key turned into a string.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.model.Activity;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class ProcessTransition extends BasicOperationUnitBean {

	/**
	 * These are the type strings that getType returns.
	 */
	public final static String START_PROCESS = "startProcess";
	public final static String NORMAL_FLOW = "normalFlow";
	public final static String BOUNDARY_EVENT_FLOW = "boundaryEventFlow";
	public final static String RESUME_ACTIVITY = "resumeActivity";
	public final static String SAVE_ACTIVITY = "saveActivity";
	/**
	 * Its value is cancelActivity, which differs from the constant's name, so compare with the
	 * constant rather than a literal.
	 */
	public final static String LEAVE_ACTIVITY = "cancelActivity";
	public final static String ERROR = "error";
	public final static String ABORT = "abort";
	public final static String CANCEL = "cancel";
	public final static String ROLLBACK = "rollback";
	
	/**
	 * Set once in the private constructor; the factories together use all ten type constants.
	 */
	private final String type;
	/**
	 * Set only by the abort and cancel factories.
	 */
	private Object processInstanceOid;
	/**
	 * A start transition carries either the event model or the event oid, depending on which
	 * factory built it; the other stays null.
	 */
	private Activity startEventModel;
	private Object startEventTypeOid;
	/**
	 * Set by the normal flow, boundary event, resume, leave, save, error and rollback factories.
	 */
	private Object activityInstanceOid;
	private Object[] activityTypeOids;
	private String eventId;
	/**
	 * Null when the factory received no map, so callers of getParameters must allow for null.
	 */
	private ProcessParameters parameters;

	private ProcessTransition(String type) {
		super();
		this.type = type;
	}
	
	/**
	 * Keys pass through BeanHelper.asString, so a non-string key becomes its string form. Values
	 * are stored as given and are never marked indexed.
	 */
	public static ProcessTransition createStartProcessTransition(Activity startEventModel, Map parameters) {
		ProcessTransition transition = new ProcessTransition(START_PROCESS);
		transition.startEventModel = startEventModel;
		if (parameters != null) {
			transition.parameters = ProcessParameters.createNew();
			for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				transition.parameters.set(BeanHelper.asString(entry.getKey()), entry.getValue());
			}
		}
		return transition;
	}

	public static ProcessTransition createStartProcessTransition(Object startEventOid, Map parameters) {
		ProcessTransition transition = new ProcessTransition(START_PROCESS);
		transition.startEventTypeOid = startEventOid;
		if (parameters != null) {
			transition.parameters = ProcessParameters.createNew();
			for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				transition.parameters.set(BeanHelper.asString(entry.getKey()), entry.getValue());
			}
		}
		return transition;
	}

	/**
	 * The array is kept as passed, not copied, so later changes by the caller show through
	 * getActivityTypeOids.
	 */
	public static ProcessTransition createNormalFlowTransition(Object activityInstanceOid, Object[] nextActivityTypeOids) {
		ProcessTransition transition = new ProcessTransition(NORMAL_FLOW);
		transition.activityInstanceOid = activityInstanceOid;
		transition.activityTypeOids = nextActivityTypeOids;
		return transition;
	}

	public static ProcessTransition createBoundaryEventFlowTransition(Object activityInstanceOid, String eventId, Map parameters) {
		ProcessTransition transition = new ProcessTransition(BOUNDARY_EVENT_FLOW);
		transition.activityInstanceOid = activityInstanceOid;
		// Only the boundary event factory sets eventId.
		transition.eventId = eventId;
		if (parameters != null) {
			transition.parameters = ProcessParameters.createNew();
			for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				transition.parameters.set(BeanHelper.asString(entry.getKey()), entry.getValue());
			}
		}
		return transition;
	}

	public static ProcessTransition createResumeActivityTransition(Object activityInstanceOid, Map parameters) {
		ProcessTransition transition = new ProcessTransition(RESUME_ACTIVITY);
		transition.activityInstanceOid = activityInstanceOid;
		if (parameters != null) {
			transition.parameters = ProcessParameters.createNew();
			for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				transition.parameters.set(BeanHelper.asString(entry.getKey()), entry.getValue());
			}
		}
		return transition;
	}
	
	public static ProcessTransition createLeaveActivityTransition(Object activityInstanceOid) {
		ProcessTransition transition = new ProcessTransition(LEAVE_ACTIVITY);
		transition.activityInstanceOid = activityInstanceOid;
		return transition;
	}

	public static ProcessTransition createSaveActivityTransition(Object activityInstanceOid) {
		ProcessTransition transition = new ProcessTransition(SAVE_ACTIVITY);
		transition.activityInstanceOid = activityInstanceOid;
		return transition;
	}

	/**
	 * Error targets an activity instance, whereas abort and cancel target a process instance.
	 */
	public static ProcessTransition createErrorTransition(Object activityInstanceOid, String reason, Throwable exception) {
		ProcessTransition transition = new ProcessTransition(ERROR);
		transition.activityInstanceOid = activityInstanceOid;
		transition.setErrorMessage(reason);
		transition.setException(exception);
		return transition;
	}

	public static ProcessTransition createAbortTransition(Object processInstanceOid, String reason, Throwable exception) {
		ProcessTransition transition = new ProcessTransition(ABORT);
		transition.processInstanceOid = processInstanceOid;
		transition.setErrorMessage(reason);
		transition.setException(exception);
		return transition;
	}
	
	public static ProcessTransition createCancelTransition(Object processInstanceOid) {
		ProcessTransition transition = new ProcessTransition(CANCEL);
		transition.processInstanceOid = processInstanceOid;
		return transition;
	}
	
	public static ProcessTransition createRollbackActivityTransition(Object activityInstanceOid) {
		ProcessTransition transition = new ProcessTransition(ROLLBACK);
		transition.activityInstanceOid = activityInstanceOid;
		return transition;
	}

	public String getType() {
		return type;
	}
	
	public Object getProcessInstanceOid() {
		return processInstanceOid;
	}
	
	public Activity getStartEventModel() {
		return startEventModel;
	}
	
	/**
	 * Returns the startEventTypeOid field, even though the getter's name differs from the field's.
	 */
	public Object getStartEventOid() {
		return startEventTypeOid;
	}
	
	public ProcessParameters getParameters() {
		return parameters;
	}

	public Object getActivityInstanceOid() {
		return activityInstanceOid;
	}
	
	public Object[] getActivityTypeOids() {
		return activityTypeOids;
	}
	
	public String getEventId() {
		return eventId;
	}

	/**
	 * For example, a normal flow from activity instance 5 to types 3 and 4 prints
	 * normalFlow[activityInstanceOid:5][activityTypeOids:{3,4}]. The process instance oid and the
	 * start event model are never printed, and the eventId part carries the label getEventId.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer()
		.append(type);
		if (startEventTypeOid != null) {
			buf.append(new StringBuffer().append("[startActivityTypeOid:").append(startEventTypeOid).append("]").toString());
		}
		if (parameters != null) {
			buf.append(new StringBuffer().append("[parameters:").append(parameters).append("]").toString());
		}
		if (activityInstanceOid != null) {
			buf.append(new StringBuffer().append("[activityInstanceOid:").append(activityInstanceOid).append("]").toString());
		}
		if (!ArrayUtils.isEmpty(activityTypeOids)) {			
			buf.append(new StringBuffer().append("[activityTypeOids:").append(ArrayUtils.toString(activityTypeOids)).append("]").toString());
		}
		if (!StringUtils.isBlank(eventId)) {
			buf.append(new StringBuffer().append("[getEventId:").append(eventId).append("]").toString());
		}
		if (!StringUtils.isBlank(getErrorMessage())) {
			buf.append(new StringBuffer().append("[reason:").append(getErrorMessage()).append("]").toString());
		}
		if (getException() != null) {
			buf.append(new StringBuffer().append("[exception:").append(getException()).append("]").toString());
		}
		return buf.toString();
	}
	
}
