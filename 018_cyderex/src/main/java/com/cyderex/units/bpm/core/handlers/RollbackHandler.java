/*
 * Maintains the rollbackable flag of each activity instance in a process and undoes finished work
 * when an activity instance is rolled back. The flag is found by walking predecessor links back to
 * the nearest user-executed activities that have a rollback policy, then checking the statuses of
 * the instances that follow them. findAffectedActivities supplies that walk to both flag updaters.
 * rollbackActivityInstance accepts only an instance whose flag is TRUE. It resets every downstream
 * instance, deepest successors first, then resets the target itself and recomputes the flags.
 * Changes go through the Hibernate session of the shared ExecutionContext, and deletions go
 * through a RollbackEntityHelper that does not cascade along certain roles.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.OperationModuleService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessCommand;
import com.cyderex.units.bpm.model.Activity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

public class RollbackHandler extends BPHelper {
    /**
     * Deletes parameter, activity and process instances during rollback. It is built as a
     * RollbackEntityHelper so that these deletions do not cascade along the roles that helper
     * excludes.
     */
    private final PersistentEntityHelper entityHelper;
	/**
	 * Shared run state: it supplies the Hibernate session, the session and local contexts, the
	 * status handler and the scheduler used throughout this class.
	 */
	private final ExecutionContext executionCtx;

    /**
     * Class constructor
     * 
     * @param executionCtx
     * @throws RTXException 
     */
    protected RollbackHandler(ExecutionContext executionCtx) throws RTXException {
        super(executionCtx.service);
        this.executionCtx = executionCtx;
        // The super call sets the inherited service field from executionCtx.service, so the helper
        // can only be built after it.
        this.entityHelper = new RollbackEntityHelper(this, service);
    }

    /**
     * Update the rollbackable flag for all the affected activity instances of the
     * targeted process instance.
     * 
     * @param processInstance
     * @throws RTXException
     */
    public void updateProcessRollbackFlags(Object processInstance) throws RTXException {
        // Processes whose model is not rollbackable keep their flags untouched.
        if (!bpManager.getProcessModel(getProcessByProcessInstance(processInstance)).isRollbackable()) {
            return;
        }
    	if(log.isDebugEnabled()) {
    		log.debug("Updating process rollback flags");
    	}

        // Maps each affected user activity instance to the statuses of the later instances that
        // depend on it. MultiValueMap keeps every value put for a key, so one activity can collect
        // several statuses.
        MultiValueMap affectedActivities = new MultiValueMap();
        StatusHandler sh = executionCtx.getStatusHandler();
        for(Iterator it=getConnectedObjects(processInstance,"processInstance2ActivityInstances").iterator(); it.hasNext(); ) {
            Object activityInstance = it.next();
            // Only live instances seed the walk; computeAffectedActivities then recurses upstream
            // from each of them.
            if (sh.isActivityInstanceAlive(activityInstance)) {
                computeAffectedActivities(activityInstance, affectedActivities);
            }
        }

        // Only instances that appear as keys are updated here. Example: user task A followed by
        // user task B with status ready gives A → [ready], so A becomes rollbackable; if B were
        // active, A → [active] and A is not.
        for(Iterator it=affectedActivities.keySet().iterator(); it.hasNext(); ) {
            Object activityInstance = it.next();
            Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
            // An activity without a rollback policy is set to false whatever the statuses of its
            // successors.
            if (!StringUtils.isBlank(activityModel.getRollbackPolicy())) {
                setRollbackable(activityInstance, computeRollbackFlag(affectedActivities.getCollection(activityInstance)));
            } else {
                setRollbackable(activityInstance, false);
            }
            executionCtx.hbSession.update(activityInstance);
        }
    }

    /**
     * Collect all the affected user activity instances of the targeted
     * activity instance and store them on the affectedActivities map.
     * 
     * @param activityInstance
     * @param affectedActivities
     * @throws RTXException
     */
    private void computeAffectedActivities(Object activityInstance, Map affectedActivities) throws RTXException {
        Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
        String status = BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus"));
        // An active subprocess counts as ready, so a running subprocess does not block rollback of
        // the activities before it.
        if ("active".equals(status) && "subprocess".equals(activityModel.getType())) {
        	status = "ready";
        }
        // A fresh visited set is used for each call. Recursing on each found activity records that
        // activity's own status against its own predecessors, so statuses propagate further
        // upstream.
        for(Iterator it=findAffectedActivities(activityInstance, new HashSet()).iterator();it.hasNext();) {
            Object affectedActivity = it.next();
            affectedActivities.put(affectedActivity, status);
            computeAffectedActivities(affectedActivity, affectedActivities);
        }
    }

    /**
     * Check if the specified collection of previous task status can rollback to
     * the collected activity instance
     * 
     * @param status
     * @return
     */
    private boolean computeRollbackFlag(Collection status) {
        // Empty input gives true. A null status counts the same as ready, and any other value
        // makes the activity non-rollbackable.
        for(Iterator it=status.iterator(); it.hasNext(); ) {
            Object activityStatus = it.next();
            if ((activityStatus != null) && !"ready".equals(activityStatus)) return false;
        }
        return true;
    }

    /**
     * Update the rollbackable flag of the targeted activity instance and all
     * the affected user activity instances
     * 
     * @param activityType
     * @param activityInstance
     * @throws RTXException
     */
    public void updateActivityRollbackFlag(Activity activityType, Object activityInstance) throws RTXException {
        if (!activityType.getProcess().isRollbackable()) {
            return;
        }
    	if(log.isDebugEnabled()) {
    		log.debug("Updating activity rollback flags");
    	}
        String status = BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus"));
        // For any status other than ready, the instance itself may be rollbackable only while it
        // is an active user task with a policy, and every upstream user activity it depends on
        // loses its flag.
        if(!"ready".equals(status)) {
            if("active".equals(status) && activityType.isUserExecution()) {
                setRollbackable(activityInstance, !StringUtils.isBlank(activityType.getRollbackPolicy()));
            } else {
                setRollbackable(activityInstance, false);
            }
            // Each upstream user activity found by the walk is marked non-rollbackable and saved
            // through the Hibernate session.
            for(Iterator it=findAffectedActivities(activityInstance,new HashSet<>()).iterator();it.hasNext();) {
                Object affectedActivity = it.next();
                setRollbackable(affectedActivity, false);
                executionCtx.hbSession.update(affectedActivity);
            }
        }
        else {
            // A ready instance gets false itself; the full recomputation then decides whether its
            // predecessors become rollbackable again.
            setRollbackable(activityInstance, false);
            updateProcessRollbackFlags(getProcessInstance(activityInstance));
        }
    }

    /**
     * Set the activity rollbackable flag on the targetd activity instance
     * 
     * @param activityInstance
     * @param rollbackable
     * @throws RTXException
     */
    private void setRollbackable(Object activityInstance, boolean rollbackable) throws RTXException {
        setAttributeValue(activityInstance, "activityInstanceRollbackable", rollbackable);
    }

    /**
     * Collect all the previous user activity of the targeted one
     * 
     * @param activityInstance
     * @param visitedActivities
     * @return
     * @throws RTXException
     */
    private Set findAffectedActivities(Object activityInstance, Set visitedActivities) throws RTXException {
        Set result = new HashSet();
        StatusHandler sh = executionCtx.getStatusHandler();
        Object processInstance = getProcessInstance(activityInstance);
        // Walks backwards along the predecessor links of this instance.
        Collection prevActivityInstances = getConnectedObjects(activityInstance,"nextActivityInstance2PreviousActivityInstances");
        loop:
        for(Iterator it=prevActivityInstances.iterator(); it.hasNext();) {
            Object prevActivityInstance = it.next();
            // The shared visited set stops the walk from handling a predecessor twice, so shared
            // or cyclic links are followed only once.
            if (visitedActivities.contains(prevActivityInstance)) continue loop;
            visitedActivities.add(prevActivityInstance);
            Object prevProcessInstance = getProcessInstance(prevActivityInstance);
            // When the predecessor belongs to another process instance, every live activity
            // instance of that other process is walked as well, so user activities there can also
            // be affected.
            if (!prevProcessInstance.equals(processInstance)) {
                for(Iterator it2=getConnectedObjects(prevProcessInstance,"processInstance2ActivityInstances").iterator(); it2.hasNext(); ) {
                	Object activityInstance2 = it2.next();
                    if (sh.isActivityInstanceAlive(activityInstance2)) {
                    	result.addAll(findAffectedActivities(activityInstance2, visitedActivities));
                    }
                }
            }
            Activity prevActivityModel = bpManager.getActivityTypeModel(getActivityType(prevActivityInstance));
            // A predecessor without a rollback policy ends this branch: it is neither returned nor
            // walked through.
            if (StringUtils.isBlank(prevActivityModel.getRollbackPolicy())) continue loop;
            // A user-executed predecessor with a policy is a result and also ends the branch, so
            // only the nearest such activities are returned.
            if (prevActivityModel.isUserExecution()) { 
                result.add(prevActivityInstance);
                continue loop;
            }
            // Non-user predecessors that have a policy are passed through, and the search
            // continues further back.
            result.addAll(findAffectedActivities(prevActivityInstance, visitedActivities));
        }
        return result;
    }

    /**
     * Rollback the targeted activity instance and all its successive
     * activity instances
     * 
     * @param activityId
     * @param command
     * @throws RTXException
     */
    public void rollbackActivityInstance(Object activityId, ProcessCommand command) throws RTXException {
        Object activityInstance = getActivityInstanceByOid(activityId,executionCtx.hbSession);
        // An unknown oid is ignored without error.
        if (activityInstance == null) return;
        Object activityType = getActivityType(activityInstance);
        Activity activityModel = bpManager.getActivityTypeModel(activityType);
        // Rollback needs all three: a rollbackable process, a rollback policy on the activity and
        // a stored flag equal to Boolean.TRUE. A null flag also fails.
        if (!activityModel.getProcess().isRollbackable() || StringUtils.isBlank(activityModel.getRollbackPolicy()) || 
                !Boolean.TRUE.equals(getAttributeValue(activityInstance, "activityInstanceRollbackable"))) {
            throw new RTXException(new StringBuffer()
            	.append("The activity instance '").append(getLogName(activityModel,activityId))
            	.append("' is not roolbackable").toString());
        }
    	if(log.isDebugEnabled()) {
    		log.debug(new StringBuffer()
    			.append("Rollback activity instance '")
    			.append(getLogName(activityModel,activityId))
    			.append("'").toString());
    	}

        // Downstream instances arrive with descendants ahead of their ancestors, so each is undone
        // before the instance that led to it.
        List nextActivityInstances = collectNextActivityInstance(activityInstance,new HashSet<>());
        for(Iterator it=nextActivityInstances.iterator(); it.hasNext();) {
            Object nextActivityInstance = it.next();
            Activity nextActivityModel = bpManager.getActivityTypeModel(getActivityType(nextActivityInstance));
            // Scheduled jobs are cancelled only for instances that are still alive; the reset
            // below runs for all of them.
            if(executionCtx.getStatusHandler().isActivityInstanceAlive(nextActivityInstance)) {
                executionCtx.getScheduler().cancelActivityJobs(nextActivityModel, nextActivityInstance);
            }
            executeRollbackModule(nextActivityModel, nextActivityInstance);
            restoreProcessParameters(nextActivityModel, nextActivityInstance);
            restoreActivityStatus(nextActivityModel, nextActivityInstance);
            // An instance with exactly one predecessor link is deleted after its reset; for a
            // start event, the whole process instance it belongs to is deleted instead. Instances
            // with several predecessors stay, reset, and listeners are told they changed.
            if (getConnectedObjects(nextActivityInstance,"nextActivityInstance2PreviousActivityInstances").size()==1) { 
                if(nextActivityModel.isStartEvent()) {
                    entityHelper.deleteObject("ProcessInstance", getProcessInstance(nextActivityInstance), this.executionCtx.hbSession, this.executionCtx.sessionCtx);
                } else {
                    entityHelper.deleteObject("ActivityInstance", nextActivityInstance, this.executionCtx.hbSession, this.executionCtx.sessionCtx);
                }
                bpManager.getUserNotifier().activityInstanceRemoved(nextActivityModel, nextActivityInstance);
            } else {
                bpManager.getUserNotifier().activityInstanceChanged(nextActivityModel, nextActivityInstance);
            }
        }

        // The target itself is reset last and is not deleted; a user activity goes back to ready.
        executeRollbackModule(activityModel, activityInstance);
        restoreProcessParameters(activityModel, activityInstance);
        restoreActivityStatus(activityModel, activityInstance);
        this.executionCtx.hbSession.update(activityInstance);
        // Recomputed after the reset so that the flags reflect the target's new status.
        updateProcessRollbackFlags(getProcessInstance(activityInstance));
        // Trigger operations for the reset activity are handed to the caller's command rather than
        // run here.
        command.addScheduleOperations(this.executionCtx.getScheduler().getScheduleTriggerCommands(activityModel, activityInstance));
        bpManager.getUserNotifier().activityInstanceChanged(activityModel, activityInstance);
    }

    /**
     * Collect the next activity instance of the targeted one.
     * 
     * @param activityInstance
     * @param visitedActivities
     * @return
     * @throws RTXException
     */
    private List collectNextActivityInstance(Object activityInstance, Set visitedActivities) throws RTXException {
        List result = new ArrayList();
        Collection nextActivityInstances = getConnectedObjects(activityInstance,"previousActivityInstance2NextActivityInstances");
        for(Iterator it=nextActivityInstances.iterator(); it.hasNext();) {
            Object nextActivityInstance = it.next();
            // The visited set keeps an instance reached along two paths from being listed, and
            // therefore reset, twice.
            if (!visitedActivities.contains(nextActivityInstance)) {
                visitedActivities.add(nextActivityInstance);
                // Each successor is put in front, and its own descendants are put in front of it.
                // Example: A → B → C gives [C, B]; if A also leads to D, D and its chain are
                // placed ahead of [C, B].
                result.add(0, nextActivityInstance);
                result.addAll(0, collectNextActivityInstance(nextActivityInstance,visitedActivities));
            }
        }
        return result;
    }

    /**
     * Execute the task activity rollback module using the task activity instance
     * id as a local variable 
     * 
     * @param activityModel
     * @param activityInstance
     * @throws RTXException 
     */
    private void executeRollbackModule(Activity activityModel, Object activityInstance) throws RTXException {
        // Only the custom policy runs a module; other policies skip this step.
        if(!"custom".equals(activityModel.getRollbackPolicy())) return;
        String moduleId = activityModel.getRollbackModuleId();
    	if(log.isDebugEnabled()) {
    		log.debug(new StringBuffer()
    			.append("Executing custom rollback module '")
    			.append(moduleId).append("'").toString());
    	}
        
        // A custom policy without a module id is logged and skipped, and the rollback itself
        // carries on.
        if (StringUtils.isBlank(moduleId)) {
        	log.error(new StringBuffer()
        		.append("Missing rollback module for activity '")
        		.append(activityModel).append("'").toString());
        	return;
        }

        Object resultCode = null;
        try {
            OperationModuleService rollbackModuleService = (OperationModuleService)rtx.getService(moduleId);
            // The module runs in a child of the current local context, with task.oid set to this
            // instance's oid.
            Map localCtx = Contexts.newLocalContext(executionCtx.localCtx);
            localCtx.put("task.oid", getActivityInstanceOid(activityInstance));
            Object bean = rollbackModuleService.execute(localCtx, executionCtx.sessionCtx);
            resultCode = BeanHelper.getBeanProperty(bean,"resultCode",service);
        }
        catch (Exception e) {
            // Any failure, including a service that is not an OperationModuleService, is rethrown
            // as an RTXException naming the module.
            throw new RTXException(new StringBuffer()
            	.append("An error occurred executing the rollback module '").append(moduleId).append("'").toString(), e);
        }
        // Only the result code error counts as failure; null or any other value lets the rollback
        // continue.
        if ("error".equals(resultCode)) {
            throw new RTXException(new StringBuffer()
            	.append("An error occurred executing the rollback module '")
            	.append(moduleId).append("'").toString());
        }
    }

    /**
     * Delete the parameter instances of the targeted activity instance and set
     * the parameterInstanceCurrent flag on the last remaining ParameterInstance
     * of each affected ParameterType.
     * In this way the state of a parameter used in the targeted activity 
     * is restored.
     * 
     * @param activityModel
     * @param activityInstance
     * @throws RTXException 
     */
    private void restoreProcessParameters(Activity activityModel, Object activityInstance) throws RTXException {
    	// Collect the input parameter instance of the target activity instance
        Collection arcs = getConnectedObjects(activityInstance,"activityInstance2ParameterInstances");
        // Activities without parameter instances have nothing to restore.
        if(arcs.isEmpty()) return;
        
        // Collect the parameter type of the input parameter instance and start
        // deleting them
        Set parameterTypeOids = new HashSet();
        for(Iterator it=arcs.iterator();it.hasNext();) {
            Object parameterInstance = it.next();
            Object parameterType = getConnectedObject(parameterInstance,"parameterInstance2ParameterType");
            parameterTypeOids.add(getAttributeValue(parameterType,"parameterTypeOid"));
            // Each parameter instance linked to this activity instance is deleted. The
            // non-cascading roles of the entity helper leave its type, activity instance and
            // process instance in place.
            entityHelper.deleteObject("ParameterInstance", 
                    parameterInstance, this.executionCtx.hbSession, executionCtx.sessionCtx);
        }

    	// Collect all the parameter instances of the
        // same parameter type collected before
        Object processInstance = getProcessInstance(activityInstance);
        // Fetches the parameter instances still left for the collected types within this process
        // instance.
        Query query = bpManager.getParameterInstancesQuery(this.executionCtx.hbSession, parameterTypeOids.toArray(), 
                getProcessInstanceOid(processInstance));
        MultiValueMap groupParameterInstanceByType = new MultiValueMap();
        for(Iterator it=query.iterate(); it.hasNext(); ) {
        	Object parameterInstance = it.next();
            Object parameterType = getConnectedObject(parameterInstance,"parameterInstance2ParameterType");
        	// Grouped by type oid. A type with no remaining instance gets no entry, so nothing is
        	// marked for it.
        	groupParameterInstanceByType.put(getAttributeValue(parameterType,"parameterTypeOid"), parameterInstance);
        }

        // Create a comparator to sort the found parameter instances
        // by their parameterInstanceTimestamp
        Comparator paramInstanceComparator = new Comparator() {
            // Orders by parameterInstanceTimestamp, earliest first.
            public int compare(Object instance1, Object instance2) {
                try {
                    Timestamp ts1 = (Timestamp) getAttributeValue(instance1, "parameterInstanceTimestamp");
                    Timestamp ts2 = (Timestamp) getAttributeValue(instance2, "parameterInstanceTimestamp");
                    if (ts1 != null && ts2!= null) {
                        int cmp = ts1.compareTo(ts2);
                        if (cmp != 0) return cmp;
                    }
                    return ((Comparable) getAttributeValue(instance1, "parameterInstanceTimestamp"))
                        .compareTo(getAttributeValue(instance2, "parameterInstanceTimestamp"));
                }
                catch (Exception e) {
                	// compare cannot throw checked exceptions, so failures are wrapped here and
                	// unwrapped again by the sort loop.
                	throw new RuntimeException(e);
                }
            }
        };

        // Sort the found parameter instances and update the parameterInstanceCurrent of 
        // the last one
        for(Iterator it=groupParameterInstanceByType.keySet().iterator(); it.hasNext();) {
            Object parameterTypeOid = it.next();
            List parameterInstances = (List) groupParameterInstanceByType.getCollection(parameterTypeOid);
            try {
                Collections.sort(parameterInstances, paramInstanceComparator);
            }
            catch(RuntimeException e) {
                // The cause passed on is the exception that was wrapped inside the comparator.
                throw new RTXException("Unable to restore the latest parameter instances", e.getCause());
            }
                
            // The list is never empty, because a key exists only once a value was put for it.
            // After the ascending sort the last element is the newest: with remaining timestamps
            // t1 < t2, the t2 instance is marked current.
            Object lastParam = parameterInstances.get(parameterInstances.size() - 1);
            setAttributeValue(lastParam, "parameterInstanceCurrent", Boolean.TRUE);
            this.executionCtx.hbSession.update(lastParam);
        }
    }

    /**
     * Delete all the timestamp and restore the status attribute of the activity
     * instance.
     * 
     * @param activityModel
     * @param activityInstance
     * @throws RTXException 
     */
    private void restoreActivityStatus(Activity activityModel, Object activityInstance) throws RTXException {
        // The event id is cleared for every kind of activity.
        setAttributeValue(activityInstance, "activityInstanceEventId", null);
    	// A user activity keeps its ready timestamp, is set back to ready through the status
    	// handler and is marked non-rollbackable. Other activities lose their ready timestamp and
    	// are left with no status.
    	if(activityModel.isUserExecution()) {
            setAttributeValue(activityInstance, "activityInstanceCompletedTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceActiveTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceLastTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceStatus", null);
            this.executionCtx.getStatusHandler().setActivityInstanceStatus(activityInstance,"ready");
            setRollbackable(activityInstance, false);    		
    	} else {
            setAttributeValue(activityInstance, "activityInstanceCompletedTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceActiveTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceReadyTimestamp", null);
            setAttributeValue(activityInstance, "activityInstanceStatus", null);
    	}
    	
    	// Update the process instance status if the activity is an end event
    	if(activityModel.isEndEvent()) {
    		Object processInstance = getProcessInstance(activityInstance);
            setAttributeValue(processInstance, "processInstanceStatus", "active");
            setAttributeValue(processInstance, "processInstanceCompletedTimestamp", null);
    	}
    }
}
