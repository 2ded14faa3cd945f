package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Moves activity instances through their lifecycle and decides their visibility, working within
 * the Hibernate session of the execution context.
 */
public class ActivityHandler extends BPHelper {

    private final ExecutionContext executionCtx;

    protected ActivityHandler(ExecutionContext executionCtx) throws RTXException {
        super(executionCtx.service);
        this.executionCtx = executionCtx;
    }

    /**
     * Activates the specified activity instance.
     * 
     * @param activityInstance
     *            the ActivityInstance instance.
     * @throws RTXException in case of error processing.
     */
    public void activateActivityInstance(Object activityInstance) throws RTXException {
        if (this.log.isDebugEnabled()) {
            this.log.debug("Activating activity instance: " + activityInstance);
        }
        String activityInstanceOid = BeanHelper.asString(getActivityInstanceOid(activityInstance));
        // The status check runs before any change, so a refused start leaves the instance
        // untouched.
        executionCtx.getStatusHandler().assertCanStartOrResume(activityInstance);
        Object activityType = getActivityType(activityInstance);
        com.cyderex.units.bpm.model.Activity activityModel =
                bpManager.getActivityTypeModel(activityType);
        // Service activities are activated and flushed without deleting notifications or notifying
        // users. Only start events among them are assigned.
        if (activityModel.isServiceExecution()) {
            executionCtx.getStatusHandler().setActivityInstanceStatus(activityInstance, "active");
            executionCtx.getRollbackHandler().updateActivityRollbackFlag(activityModel, activityInstance);
            executionCtx.hbSession.flush();
            if ("startevent".equals(activityModel.getType())) {
                executionCtx.getActivityDistributor().assignActivity(activityModel, activityInstance);
            }
            return;
        }


        // delete pending notifications
        deleteNotifications(activityInstance);

        // assign the activity to a user
        executionCtx.getActivityDistributor().assignActivity(activityModel, activityInstance);

        // try to start the activity
        if (this.log.isDebugEnabled()) {
            this.log.debug("Start/Resume activity:'" + getLogName(activityModel, activityInstanceOid) + "' User:'" + getUserOid(executionCtx.sessionCtx) + "' Group:'" + getGroupOid(executionCtx.sessionCtx) + "'");
        }
        executionCtx.getStatusHandler().setActivityInstanceStatus(activityInstance, "active");

        executionCtx.hbSession.update(activityInstance);

        executionCtx.getRollbackHandler().updateActivityRollbackFlag(activityModel, activityInstance);
        // store current updates
        executionCtx.hbSession.flush();
        
        // notify state change
        bpManager.getUserNotifier().activityInstanceChanged(activityModel, activityInstance);
    }
    
    /**
     * Check if the activity instance is visible by the current user.
     * @param activityModel the activity model.
     * @param activityInstance the activity instance to verify.
     * @return <b>true</b> if it is visible otherwise <b>false</b>.
     * @throws RTXException in case of error processing.
     */
    public boolean isVisibleByCurrentUser(com.cyderex.units.bpm.model.Activity activityModel, Object 
            activityInstance) throws RTXException {
        // Visibility is checked in this order: service sessions see everything, then distribution,
        // the assigned user, candidate users, the instance group and finally the activity type's
        // groups.
        if (isServiceSession(executionCtx.sessionCtx)) {
            return true;
        }
        if (!executionCtx.getActivityDistributor().isDistributableActivity(activityModel, activityInstance)) {
            return false;
        }
        
        Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
        
        // an activity assigned to another user is not visible
        Object activityUser = getConnectedObject(activityInstance, "activityInstance2User");
        if (activityUser != null && !activityUser.equals(user)) {
            return false;
        }
        
        // candidate users, when present, decide the visibility
        Collection candidateUsers = getConnectedObjects(activityInstance, "activityInstance2CandidateUsers");
        // When candidate users exist they decide alone; group membership is not considered.
        if (!candidateUsers.isEmpty()) {
            return candidateUsers.contains(user);
        }
        Collection userGroups = getUserGroups(user);
                
        // match against candidate group if any
        Object activityGroup = getConnectedObject(activityInstance, "activityInstance2Group");
        if (activityGroup != null) {
            return userGroups.contains(activityGroup);
        }
        
        // match directly against the activity type according to model
        Object activityType = getActivityType(activityInstance);
        Collection activityGroups = getConnectedObjects(activityType, "activityType2Groups");
        if (executionCtx.getActivityDistributor().getMatchingGroup(user, activityGroups) != null) {
            return true;
        }
        
        return false;
    }

    /**
     * Leave an activity instance.
     * @param activityInstance the activity instance to leave.
     * @param save <b>true</b> also save the activity instance otherwise not.
     * @throws RTXException in case of error processing.
     */
    public void leaveActivityInstance(Object activityInstance, boolean save) throws RTXException {
        if (this.log.isDebugEnabled()) {
            this.log.debug((save ? "Saving" : "Leaving") + " activity instance: " + activityInstance);
        }
        Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
        // Saving records work and applies the save policy; leaving applies only the leave policy.
        // Both flush.
        if (save){
            executionCtx.getStatusHandler().worked(activityInstance);
            executionCtx.getActivityDistributor().applySavePolicy(activityModel, activityInstance);
            executionCtx.hbSession.flush();
            return;
        }
        
        executionCtx.getActivityDistributor().applyLeavePolicy(activityModel, activityInstance);
        executionCtx.hbSession.flush();
    }

    /**
     * Completes the specified activity instance.
     * 
     * @param activityInstance the ActivityInstance instance.
     * @throws RTXException in case of error processing.
     */
    public void completeActivityInstance(Object activityInstance) throws RTXException {
        
        if (this.log.isDebugEnabled()) {
            this.log.debug("Completing activity instance: " + activityInstance);
        }
        // Unlike cancel and abort, completing does not notify the user notifier, and it updates
        // the rollback flag last.
        executionCtx.getStatusHandler().assertCanComplete(activityInstance);

        // grab state handlers information
        Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
    
        // cancel jobs
        executionCtx.getScheduler().cancelActivityJobs(activityModel, activityInstance);
        
        executionCtx.getStatusHandler().setActivityInstanceCompleted(activityInstance);
        

        // delete pending notifications
        deleteNotifications(activityInstance);
        executionCtx.getRollbackHandler().updateActivityRollbackFlag(activityModel, activityInstance);
    }

    /**
     * Cancel the specified activity instance.
     * 
     * @param activityInstance the ActivityInstance instance.
     * @throws RTXException in case of error processing.
     */
    public void cancelActivityInstance(Object activityInstance) throws RTXException {
        
        if (this.log.isDebugEnabled()) {
            this.log.debug("Cancelling activity instance: " + activityInstance);
        }

        executionCtx.getStatusHandler().assertCanCancel(activityInstance);
        
        // grab state handlers information
        Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));

        // cancel jobs
        executionCtx.getScheduler().cancelActivityJobs(activityModel, activityInstance);
        
        executionCtx.getStatusHandler().setActivityInstanceCancelled(activityInstance);

        // delete pending notifications
        deleteNotifications(activityInstance);
        bpManager.getUserNotifier().activityInstanceChanged(activityModel, activityInstance);
    }

    /**
     * Abort the specified activity instance.
     * 
     * @param activityInstance the ActivityInstance instance.
     * @throws RTXException in case of error processing.
     */
    public void abortActivityInstance(Object activityInstance) throws RTXException {
        // Aborts with no error message and no exception.
        abortActivityInstance(activityInstance, null, null);
    }

    /**
     * Abort the specified activity instance.
     * 
     * @param activityInstance the ActivityInstance instance.
     * @throws RTXException in case of error processing.
     */
    public void abortActivityInstance(Object activityInstance, String errorMessage,
            Throwable exception) throws RTXException {
        // Unlike complete and cancel, abort makes no status assertion first, so it applies in any
        // state.
        if (this.log.isDebugEnabled()) {
            this.log.debug("Aborting activity instance: " + activityInstance);
        }

        // grab state handlers information
        Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));

        // cancel jobs
        executionCtx.getScheduler().cancelActivityJobs(activityModel, activityInstance);
        
        executionCtx.getStatusHandler().setActivityInstanceAborted(activityInstance, errorMessage, exception);

        // delete pending notifications
        deleteNotifications(activityInstance);
        bpManager.getUserNotifier().activityInstanceChanged(activityModel, activityInstance);
    }

    /**
     * Delete all notifications tied to the activity.
     * 
     * @param activityInstance the ActivityInstance instance.
     * @throws RTXException in case of error processing.
     */
    private void deleteNotifications(Object activityInstance) throws RTXException {
        Collection notifications =
                getConnectedObjects(activityInstance, "activityInstance2Notifications");
        for (Iterator i = notifications.iterator(); i.hasNext();) {
            Object notification = i.next();

            // disconnect all users
            Collection users = new HashSet(getConnectedObjects(notification, "notification2Users"));
            for (Iterator u = users.iterator(); u.hasNext();) {
                Object user = u.next();
                disconnect(notification, user, "notification2Users");
                executionCtx.hbSession.update(user);
            }

            // delete the notification
            executionCtx.hbSession.delete(notification);
            // Flushed once per notification, so each deletion is written before the next is
            // processed.
            executionCtx.hbSession.flush();
        }
    }

    /**
     * Validate that the next activity type can follow the type of the activity instance. 
     */
    public void validateNextActivity(Object activityInstance, Activity activityModel, Object nextActivityType) throws RTXException {
        // Passes only if the next type is among the next activity types returned for this
        // instance's type; otherwise it throws. For a boundary event, the message names the
        // activity it is attached to.
        Object activityType = getActivityType(activityInstance);
        List nextActivityTypes = getNextActivityTypes(activityType, true);
        if (!nextActivityTypes.contains(nextActivityType)) {
            Activity nextActivityModel = bpManager.getActivityTypeModel(nextActivityType);
            if (activityModel instanceof BoundaryEvent){
                activityModel  = ((BoundaryEvent)activityModel).getActivity();
            }
            throw new RTXException("The activity type '" + nextActivityModel + "[typeOid:" 
                    + getActivityTypeId(nextActivityType) + "]' cannot be the next activity of the activity '" 
                    + getLogName(activityModel, getActivityInstanceOid(activityInstance)) + "'");
        } 
    }

}
