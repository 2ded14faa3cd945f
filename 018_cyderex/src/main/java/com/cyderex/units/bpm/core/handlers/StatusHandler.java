/*
 * Reads, checks and changes the lifecycle status of process instances and activity instances,
 * which are untyped objects accessed through attribute get and set calls inherited from BPHelper.
 * The assert methods route through checkActivityStatusTransition, which throws
 * BPPermissionException when the activity's own status, or its owning process instance's status,
 * forbids the target status. The status setters write the status attribute, stamp the matching
 * timestamp attribute found in a static status-to-attribute map, and then pass the object to the
 * execution context's hbSession.update. Activity changes also go to the user notifier. A setter
 * call whose status equals the current one returns before writing anything.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class StatusHandler extends BPHelper {

    /**
     * Maps each process status string to the attribute that holds the time the instance entered
     * that status. There is no "ready" entry, so asking for a process "ready" timestamp throws
     * RTXException. Both maps are filled once in the static block and are only read afterwards.
     */
    private static final Map PROCESS_STATUS_TIMESTAMP_ATTRIBUTES = new HashMap();

    /**
     * Activity counterpart of the process map, with the extra "ready" status.
     * setActivityInstanceStatusTimestamp also reads the "ready" and "active" entries when it
     * backfills earlier stages.
     */
    private static final Map ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES = new HashMap();

    static {
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.put("active", "processInstanceActiveTimestamp");
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.put("completed", "processInstanceCompletedTimestamp");
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.put("cancelled", "processInstanceCancelledTimestamp");
        PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.put("aborted", "processInstanceAbortedTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("ready", "activityInstanceReadyTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("active", "activityInstanceActiveTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("completed", "activityInstanceCompletedTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("aborted", "activityInstanceAbortedTimestamp");
        ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.put("cancelled", "activityInstanceCancelledTimestamp");
    }

    /**
     * Supplies sessionCtx and hbSession for user lookups in exceptions and debug output, and for
     * persisting status changes. Its service is handed to the superclass.
     */
    private final ExecutionContext executionCtx;

    protected StatusHandler(ExecutionContext executionCtx) throws RTXException {
        super(executionCtx.service);
        this.executionCtx = executionCtx;
    }

    /**
     * Delegates with a null timestamp, so the status time is the current time. The activity model
     * is looked up only when debug logging is on, so the lookup costs nothing otherwise.
     */
    public void setActivityInstanceCompleted(Object activityInstance) throws RTXException {
        setActivityInstanceStatus(activityInstance, "completed");
        if (log.isDebugEnabled()) {
            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
            log.debug(new StringBuffer("Activity completed: ").append(getLogName(activityModel, getActivityInstanceOid(activityInstance))).toString());
        }
    }

    public void setActivityInstanceCancelled(Object activityInstance) throws RTXException {
        setActivityInstanceStatus(activityInstance, "cancelled");
        if (log.isDebugEnabled()) {
            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
            log.debug(new StringBuffer("Activity cancelled: ").append(getLogName(activityModel, getActivityInstanceOid(activityInstance))).toString());
        }
    }

    /**
     * errorMessage and exception are only written to the debug log. Nothing here stores them on
     * the activity instance.
     */
    public void setActivityInstanceAborted(Object activityInstance, String errorMessage, Throwable exception) throws RTXException {
        setActivityInstanceStatus(activityInstance, "aborted");
        if (log.isDebugEnabled()) {
            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
            log.debug(new StringBuffer("Abort activity:'").append(
                    getLogName(activityModel, getActivityInstanceOid(activityInstance))).append(
                    "'  User:'").append(getUserOid(executionCtx.sessionCtx)).append("'  Group:'").append(
                    getGroupOid(executionCtx.sessionCtx)).append("'").toString());
            log.debug(new StringBuffer("An error has occurred and the activity has been aborted (").append(
                    errorMessage).append(")").toString(), exception);
        }
    }

    /**
     * Each assert method returns normally when the change is allowed and otherwise throws
     * BPPermissionException from checkActivityStatusTransition. This method and assertIsAvailable
     * both check the same target status, "active".
     */
    public void assertCanStartOrResume(Object activityInstance) throws RTXException {
        checkActivityStatusTransition(activityInstance, "active");
    }

    public void assertCanComplete(Object activityInstance) throws RTXException {
        checkActivityStatusTransition(activityInstance, "completed");
    }

    public void assertCanCancel(Object activityInstance) throws RTXException {
        checkActivityStatusTransition(activityInstance, "cancelled");
    }

    public void assertIsAvailable(Object activityInstance) throws RTXException {
        checkActivityStatusTransition(activityInstance, "active");
    }

    /**
     * Runs two passes with the same rules, first on the activity's status and then on its process
     * instance's status. A pass is skipped when the current status is blank or already equals
     * nextStatus. Otherwise it throws for "aborted" or "cancelled", and for "completed" unless
     * nextStatus is "cancelled". Any other current value, such as "ready" or "active", passes.
     * Example: an activity in "completed" with nextStatus "cancelled" passes the first pass, while
     * nextStatus "active" throws with type COMPLETED_ACTIVITY.
     */
    private void checkActivityStatusTransition(Object activityInstance, String nextStatus) throws RTXException {
        String curStatus = getActivityInstanceStatus(activityInstance);
        if (StringUtils.isBlank(curStatus) == false && curStatus.equals(nextStatus) == false) {
            // The three branches differ only in the exception type string. Each builds its message
            // from the activity model's log name, the current status and the target status.
            if ("aborted".equals(curStatus)) {
                Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
                Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
                String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
                String msg = new StringBuffer("Unable to change status of the activity '").append(act).append("' from '").append(curStatus).append("' to '").append(nextStatus).append("'").toString();
                String type = "ABORTED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
            } else if ("cancelled".equals(curStatus)) {
                Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
                Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
                String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
                String msg = new StringBuffer("Unable to change status of the activity '").append(act).append("' from '").append(curStatus).append("' to '").append(nextStatus).append("'").toString();
                String type = "CANCELLED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
            } else if ("completed".equals(curStatus) && "cancelled".equals(nextStatus) == false) {
                Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
                Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
                String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
                String msg = new StringBuffer("Unable to change status of the activity '").append(act).append("' from '").append(curStatus).append("' to '").append(nextStatus).append("'").toString();
                String type = "COMPLETED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
            }
        }
        // curStatus is reused for the owning process instance's status. Because the equality test
        // comes first, a process in "cancelled" with nextStatus "cancelled" skips every branch, so
        // cancelling an activity inside a cancelled process does not throw.
        curStatus = getProcessInstanceStatus(getProcessInstance(activityInstance));

        if (StringUtils.isBlank(curStatus) == false && curStatus.equals(nextStatus) == false && StringUtils.isBlank(curStatus) == false) {
            // These messages blame the owner process rather than the activity. The exception type
            // strings are the same ones used in the activity pass, so callers cannot tell the two
            // passes apart by type alone.
            if ("aborted".equals(curStatus)) {
                Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
                Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
                String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
                String msg = new StringBuffer("Unable to set status of the activity '").append(act).append("' to '").append(nextStatus).append("' because the owner process has been aborted").toString();
                String type = "ABORTED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
            } else if ("cancelled".equals(curStatus)) {
                Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
                Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
                String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
                String msg = new StringBuffer("Unable to set status of the activity '").append(act).append("' to '").append(nextStatus).append("' because the owner process has been cancelled").toString();
                String type = "CANCELLED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
            } else if ("completed".equals(curStatus) && "cancelled".equals(nextStatus) == false) {
                Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
                Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
                String act = getLogName(activityModel, getActivityInstanceOid(activityInstance));
                String msg = new StringBuffer("Unable to set status of the activity '").append(act).append("' to '").append(nextStatus).append("' because the owner process has been completed").toString();
                String type = "COMPLETED_ACTIVITY";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
            }
        }
    }

    /**
     * Sets the status through setProcessInstanceStatus with the current time. The debug line
     * prints the process object together with the instance oid.
     */
    public void setProcessInstanceCompleted(Object processInstance) throws RTXException {
        setProcessInstanceStatus(processInstance, "completed");
        if (log.isDebugEnabled()) {
            Object process = getProcessByProcessInstance(processInstance);
            log.debug(new StringBuffer("Process instance completed: ").append(process).append(
                    "[instanceOid:").append(getProcessInstanceOid(processInstance)).append("]").toString());
        }
    }

    public boolean isActivityInstanceAlive(Object activityInstance) throws RTXException {
        return isAliveStatus(getActivityInstanceStatus(activityInstance));
    }

    /**
     * Returns true for a blank status (null, empty or whitespace only), "ready" or "active", and
     * false for anything else. Because the method is static, callers can test a raw status string
     * without a handler instance.
     */
    public static boolean isAliveStatus(String status) {
        if (StringUtils.isBlank(status) == false && "ready".equals(status) == false && "active".equals(status) == false) {
            return false;
        }
        return true;
    }

    /**
     * Accepts the same statuses as isAliveStatus plus "completed". This matches
     * checkActivityStatusTransition, which lets a completed activity move only to "cancelled".
     */
    public boolean isActivityCancellable(Object activityInstance) throws RTXException {
        String status = getActivityInstanceStatus(activityInstance);
        if (StringUtils.isBlank(status) == false && "ready".equals(status) == false && "active".equals(status) == false && "completed".equals(status) == false) {
            return false;
        }
        return true;
    }

    public boolean isActivityInstanceCompleted(Object activityInstance) throws RTXException {
        return "completed".equals(getActivityInstanceStatus(activityInstance));
    }

    public boolean isProcessInstanceCompleted(Object processInstance) throws RTXException {
        return "completed".equals(getProcessInstanceStatus(processInstance));
    }

    public boolean isProcessInstanceCancelled(Object processInstance) throws RTXException {
        return "cancelled".equals(getProcessInstanceStatus(processInstance));
    }

    /**
     * Reads the raw attribute value and converts it with BeanHelper.asString. The result can be
     * blank, and the transition and liveness checks treat a blank status as imposing no
     * restriction.
     */
    public String getActivityInstanceStatus(Object activityInstance) throws RTXException {
        return BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus"));
    }

    public String getProcessInstanceStatus(Object processInstance) throws RTXException {
        return BeanHelper.asString(getAttributeValue(processInstance, "processInstanceStatus"));
    }

    public void setProcessInstanceStatus(Object processInstance, String status) throws RTXException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("Set status '").append(status).append("' of the process '").append(
                    getProcessByProcessInstance(processInstance)).append("[").append(
                    getProcessInstanceOid(processInstance)).append("]'").toString());
        }
        // ObjectUtils.equals also treats two nulls as equal. Returning here means a repeated call
        // keeps the first timestamp and triggers no update.
        String oldStatus = getProcessInstanceStatus(processInstance);
        if (ObjectUtils.equals(status, oldStatus)) {
            return;
        }
        Timestamp ts = now();
        setAttributeValue(processInstance, "processInstanceStatus", status);
        // An unrecognized status throws here, after the status attribute has already been set on
        // the object but before update is reached.
        setProcessInstanceStatusTimestamp(processInstance, status, ts);
        executionCtx.hbSession.update(processInstance);
    }

    /**
     * ts is the time recorded for the new status, and a null ts means now. The type is read first
     * because the debug line and the notifier both need it.
     */
    public void setActivityInstanceStatus(Object activityInstance, String status, Timestamp ts) throws RTXException {
        Object activityType = getActivityType(activityInstance);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("Set status '").append(status).append("' of activity '").append(activityType).append("[").append(getActivityInstanceOid(activityInstance)).append("]'").toString());
        }
        String oldStatus = getActivityInstanceStatus(activityInstance);
        if (ObjectUtils.equals(status, oldStatus)) {
            return;
        }
        // Entering "ready" or "active" clears the active, completed, aborted and cancelled times,
        // so a reopened activity keeps no end times from an earlier run. The "ready" time is not
        // cleared here. When moving to "ready", the old "active" time is cleared as well.
        if ("ready".equals(status) || "active".equals(status)) {
            setAttributeValue(activityInstance, "activityInstanceActiveTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceCompletedTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceAbortedTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceCancelledTimestamp", null);
        }
        setAttributeValue(activityInstance, "activityInstanceStatus", status);
        setActivityInstanceStatusTimestamp(activityInstance, status, ts == null ? now() : ts);
        executionCtx.hbSession.update(activityInstance);
        // The notifier runs only after the status change has been passed to hbSession.update. It
        // receives the activity type model that was resolved from the type read at the start of
        // the method.
        bpManager.getUserNotifier().activityInstanceChanged(bpManager.getActivityTypeModel(activityType), activityInstance);
    }

    public void setActivityInstanceStatus(Object activityInstance, String status) throws RTXException {
        setActivityInstanceStatus(activityInstance, status, null);
    }

    /**
     * A blank status returns null instead of throwing. Any other status missing from the map
     * throws RTXException, which includes process-only statuses.
     */
    public Timestamp getActivityInstanceStatusTimestamp(Object activityInstance, String status) throws RTXException {
        if (StringUtils.isBlank(status)) {
            return null;
        }
        String attributeId = (String) ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.get(status);
        if (attributeId == null) {
            throw new RTXException(new StringBuffer("Unrecognized status '").append(status).append("' for activity instance '").append(activityInstance).append("'").toString());
        }
        return (Timestamp) getAttributeValue(activityInstance, attributeId);
    }

    /**
     * Stamps the attribute for the new status. Unless bpManager.minimizeStatusTimestamps() is
     * true, it also fills in missing earlier stage times with the same timestamp.
     */
    private void setActivityInstanceStatusTimestamp(Object activityInstance, String status, Timestamp timestamp) throws RTXException {
        String attrId = (String) ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.get(status);
        if (attrId == null) {
            throw new RTXException(new StringBuffer("Unrecognized status '").append(status).append("' for activity instance '").append(activityInstance).append("'").toString());
        }
        setAttributeValue(activityInstance, attrId, timestamp);
        // Example: an activity moved straight to "completed" at time T with no ready or active
        // times gets ready = T and active = T too. When moving to "active", only an empty ready
        // time is filled. For "ready" itself nothing is backfilled. Times that already exist are
        // never overwritten by this step.
        if (bpManager.minimizeStatusTimestamps() == false && "ready".equals(status) == false) {
            if (getActivityInstanceStatusTimestamp(activityInstance, "ready") == null) {
                attrId = (String) ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.get("ready");
                setAttributeValue(activityInstance, attrId, timestamp);
            }
            if ("active".equals(status) == false && getActivityInstanceStatusTimestamp(activityInstance, "active") == null) {
                attrId = (String) ACTIVITY_STATUS_TIMESTAMP_ATTRIBUTES.get("active");
                setAttributeValue(activityInstance, attrId, timestamp);
            }
        }
    }

    /**
     * Mirrors the activity getter but uses the process map: null for a blank status, RTXException
     * for a status the map lacks.
     */
    public Timestamp getProcessInstanceStatusTimestamp(Object processInstance, String status) throws RTXException {
        if (StringUtils.isBlank(status)) {
            return null;
        }
        String attrId = (String) PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.get(status);
        if (attrId == null) {
            throw new RTXException(new StringBuffer("Unrecognized status '").append(status).append("' for process instance '").append(processInstance).append("'").toString());
        }
        return (Timestamp) getAttributeValue(processInstance, attrId);
    }

    /**
     * Unlike the activity version, this does no backfilling of earlier stage times.
     */
    private void setProcessInstanceStatusTimestamp(Object processInstance, String status, Timestamp timestamp) throws RTXException {
        String attrId = (String) PROCESS_STATUS_TIMESTAMP_ATTRIBUTES.get(status);
        if (attrId == null) {
            throw new RTXException(new StringBuffer("Unrecognized status '").append(status).append("' for process instance '").append(processInstance).append("'").toString());
        }
        setAttributeValue(processInstance, attrId, timestamp);
    }

    /**
     * Records the current time in activityInstanceLastTimestamp whatever the status. Only the
     * attribute on the object is set, and unlike the status setters this method makes no
     * hbSession.update call.
     */
    public void worked(Object activityInstance) throws RTXException {
        Timestamp ts = now();
        setAttributeValue(activityInstance, "activityInstanceLastTimestamp", ts);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer("Worked: '").append(activityInstance).append("'").toString());
        }
    }

}
