package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.OperationModuleService;
import com.cyderex.rtx.db.QueryHelper;
import com.cyderex.units.bpm.core.ActivityInstanceContext;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.Query;

/**
 * Assigns activity instances to users and groups by following the distribution, save and leave
 * policies of the activity model. Assignments live in the "activityInstance2User" and
 * "activityInstance2Group" connections, and the assignment being replaced is backed up in the
 * instance context.
 */
public class ActivityDistributor extends BPHelper {

    private final ExecutionContext executionCtx;

    /**
     * The helper base is built on the execution context's service. The context itself is kept for
     * the session, Hibernate session, status handler and scheduler.
     */
    protected ActivityDistributor(ExecutionContext executionCtx) throws RTXException {
        super(executionCtx.service);
        this.executionCtx = executionCtx;
    }

    /**
     * This method assigns the procvessed activity instance to the current user.
     * To this aim, it connects the activity instance to the current user/group.
     * 
     * @param activityModel
     *            the processed activity model.
     * @param activityInstance
     *            the processed activity Instance.
     * @throws RTXException
     */
    public void assignActivity(Activity activityModel, Object activityInstance) throws RTXException {
        // Non-distributable activities are left unassigned, except a start event with no previous
        // instance, which takes the current session user and group.
        if (!isDistributableActivity(activityModel, activityInstance)) {
            if ("startevent".equals(activityModel.getType())) {
                Collection nextActivities = getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");
                if (nextActivities.isEmpty()) {
                    // Associating current user/group to a reactive form start
                    // event
                    try {
                        Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
                        Object group = getGroup(executionCtx.sessionCtx, executionCtx.hbSession);
                        connect(activityInstance, user, "activityInstance2User");
                        connect(activityInstance, group, "activityInstance2Group");
                    } catch (Throwable e) {
                        throw new RTXException(new StringBuffer("Unable to connect current user and groupt to the start event '")
                                .append(getLogName(activityModel, getActivityInstanceOid(activityInstance))).append("'")
                                .toString(), e);
                    }
                }
            }
            return;
        }
        try {
            ActivityInstanceContext aiCtx = new ActivityInstanceContext(activityInstance, executionCtx);
            Object activityInstanceOid = getActivityInstanceOid(activityInstance);

            // Obtaining current user and group (session attributes)
            Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
            Object group = getGroup(executionCtx.sessionCtx, executionCtx.hbSession);

            // If user/group are not valid and the current operation is not
            // performed by an automatic service, throw an exception
            if ((user == null || group == null) && !isServiceSession(executionCtx.sessionCtx)) {
                // Missing session credentials are tolerated only in a service session, which may
                // go on and be assigned with no user or group.
                String msg = new StringBuffer("Unable to assign the activity '")
                        .append(getLogName(activityModel, activityInstanceOid))
                        .append("' with invalid credentials: user= '")
                        .append(user)
                        .append("', group='")
                        .append(group)
                        .append("'")
                        .toString();
                String type = "WRONG_CREDENTIALS";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
            }

            // The activity is assigned to the current user, if it has still not
            // been assigned to some other user.
            Object activityUser = getConnectedObject(activityInstance, "activityInstance2User");
            // A user other than the holder is rejected with ASSIGNED_ACTIVITY. When the session
            // user already holds the instance, the call goes through and that holder becomes the
            // backed-up previous user.
            if (activityUser != null) {
                String activityUserOid = BeanHelper.asString(getAttributeValue(activityUser, "userOID"));
                if (!ObjectUtils.equals(activityUserOid, getUserOid(executionCtx.sessionCtx))) {
                    String msg = new StringBuffer("Unable to assign the activity '")
                            .append(getLogName(activityModel, activityInstanceOid))
                            .append("' to the user '")
                            .append(user)
                            .append("' because the activity instance has already been assigned to '")
                            .append(activityUser)
                            .append("'")
                            .toString();
                    String type = "ASSIGNED_ACTIVITY";
                    throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
                }
                // "PU", "PG", "PS" and "PTS" hold the previous user OID, group OID, status and
                // status timestamp. The "reset" release policy reads them back.
                aiCtx.set("PU", activityUserOid);
            } else {
                aiCtx.set("PU", null);
            }

            Object activityGroup = getConnectedObject(activityInstance, "activityInstance2Group");
            if (activityGroup != null) {
                aiCtx.set("PG", getAttributeValue(activityGroup, "groupOID"));
            } else {
                aiCtx.set("PG", null);
            }

            // Backing up the current status of the activity
            String prevStatus = executionCtx.getStatusHandler().getActivityInstanceStatus(activityInstance);
            // The backup is stored before any connection changes, so "reset" restores the state as
            // it was before this assignment.
            aiCtx.set("PS", prevStatus)
                    .set("PTS",
                            executionCtx.getStatusHandler().getActivityInstanceStatusTimestamp(activityInstance, prevStatus))
                    .store();
            // Obtaining the candidate groups
            Object activityType = getActivityType(activityInstance);
            Collection groups = getConnectedObjects(activityType, "activityType2Groups");

            // Obtaining a matching group for the given user
            Object matchingGroup = getMatchingGroup(user, groups);
            // A service session with no matching group returns here without connecting anything.
            // The backup stored above remains in place.
            if (matchingGroup == null) {
                // If user do not belongs to any groups, it means the operation
                // is performed by a service java bean so it can be assigned
                // without any user/group
                if (isServiceSession(executionCtx.sessionCtx)) {
                    return;
                }
                // If the activity has no user/group, an exception is thrown
                String msg = new StringBuffer("Unable to assign activity '")
                        .append(getLogName(activityModel, getActivityInstanceOid(activityInstance)))
                        .append("' with invalid credentials, user: '")
                        .append(user)
                        .append("' group:'")
                        .append(group)
                        .append("'")
                        .toString();
                String type = "WRONG_CREDENTIALS";
                throw new BPPermissionException(type, msg, user, activityModel, activityInstance, service);
            }

            // Associate current user (and group)
            connect(activityInstance, user, "activityInstance2User");
            if (getConnectedObject(activityInstance, "activityInstance2Group") == null) {
                connect(activityInstance, matchingGroup, "activityInstance2Group");
            }
        } catch (BPPermissionException pe) {
            throw pe;
        } catch (Throwable e) {
            throw new RTXException(new StringBuffer("Unable to assign the activity '")
                    .append(getLogName(activityModel, getActivityInstanceOid(activityInstance))).append("'").toString(), e);
        }
    }

    /**
     * This method assigns the processed activity instance to one of the
     * eligible candidates.
     * 
     * @param activityModel
     *            the processed activity model.
     * @param activityInstance
     *            the processed activity instance.
     * @throws RTXException
     */
    public void distributeActivity(Activity activityModel, Object activityInstance)
            throws RTXException {
        // With no previous user and group, a custom distribution module receives no
        // previousUserOid or previousGroupOid input.
        distributeActivity(activityModel, activityInstance, null);
    }

    /**
     * This method assigns the processed activity instance to one of the
     * eligible candidates.
     * 
     * @param activityModel
     *            the processed activity model.
     * @param activityInstance
     *            the processed activity instance.
     * @param prevUserAndGroup
     *            user and group for previous activity.
     * @throws RTXException
     */
    public void distributeActivity(Activity activityModel, Object activityInstance, Pair prevUserAndGroup)
            throws RTXException {
        // The unique-group fallback runs even when distribution returned early. That covers
        // offerToAll and non-distributable activities, which still get the activity type's group
        // when there is exactly one.
        doDistributeActivity(activityModel, activityInstance, prevUserAndGroup);
        connectToUniqueGroup(activityModel, activityInstance);
    }

    @SuppressWarnings("unchecked")
    private void doDistributeActivity(Activity activityModel, Object activityInstance, Pair prevUserAndGroup)
            throws RTXException {
        if (!isDistributableActivity(activityModel, activityInstance)) {
            return;
        }
        // If the activity is going to be offered to all users that can
        // access it, no connections must be established (except for
        // start events)
        String distributionPolicy = activityModel.getDistributionPolicy();
        // offerToAll leaves a non-start instance unconnected. A start event still goes through and
        // takes the current session user.
        if ("offerToAll".equals(distributionPolicy) && !activityModel.isStartEvent())
            return;

        try {
            Object activityType = getActivityType(activityInstance);
            Collection groups = getConnectedObjects(activityType, "activityType2Groups");
            Object processInstance = getProcessInstance(activityInstance);
            Pair userAndGroup = null;

            if (activityModel.isStartEvent()) {
                // Reactive forms can be associated with start event
                userAndGroup = getCurrentUserAndGroup(groups);
            } else {
                userAndGroup = getUserAndGroup(activityModel, activityInstance, processInstance, groups, distributionPolicy, prevUserAndGroup);
            }

            // A null pair means no candidate was found, and the instance is left as it is.
            if (userAndGroup == null)
                return;

            Object user = userAndGroup.first;
            Object group = userAndGroup.second;
            // Policies such as balanced or custom can yield a user with no group. In that case the
            // group is taken from the user's groups among the candidates.
            if (group == null && user != null) {
                group = getMatchingGroup(user, groups);
            }
            if (user != null) {
                connect(activityInstance, user, "activityInstance2User", true);
            }
            if (group != null) {
                connect(activityInstance, group, "activityInstance2Group", true);
            }
            // The instance is updated only when at least one connection was made.
            if (user != null || group != null) {
                executionCtx.hbSession.update(activityInstance);
            }
        } catch (Throwable e) {
            throw new RTXException("Unable to determine the candiate user and group assignee", e);
        }
    }

    private Pair getUserAndGroup(Activity activityModel, Object activityInstance, Object processInstance, Collection groups,
            String distributionPolicy, Pair prevUserAndGroup) throws RTXException {
        Pair userAndGroup = null;
        // This branch is reached only as a custom module's fallback policy. doDistributeActivity
        // returns earlier for offerToAll, and start events never come here. The returned pair is
        // mutable, and clearing its first element keeps only the group.
        if ("offerToAll".equals(distributionPolicy)) {
            userAndGroup = getPreviousUserAndGroup(processInstance, activityInstance, groups);
            if(userAndGroup != null) {
                userAndGroup.first = null; // User is not allowed when distribution policy is offerToAll
            }
        } else if ("previousGroup".equals(distributionPolicy)) {
            userAndGroup = getPreviousUserAndGroup(processInstance, activityInstance, groups);
            if(userAndGroup != null) {
                userAndGroup.first = null; // User is not allowed when distribution policy is previousGroup
            }
        } else if ("previousUser".equals(distributionPolicy)) {
            userAndGroup = getPreviousUserAndGroup(processInstance, activityInstance, groups);
        } else if ("balanced".equals(distributionPolicy)) {
            userAndGroup = getLessPressedUserAndGroup(groups);
        } else if ("custom".equals(distributionPolicy)) {
            userAndGroup = executeModule(activityModel, activityInstance, processInstance, groups, prevUserAndGroup);
        } else {
            userAndGroup = getFirstLaneUserAndGroup(processInstance, groups);
        }
        return userAndGroup;
    }

    /**
     * This method applies to the activity instance the policy stated into its
     * savePolicy attribute for each activity processed after a save event;
     * 
     * @param activityModel
     *            the processed activity model.
     * @param activityInstance
     *            the processed activity Instance.
     * @throws RTXException
     */
    @SuppressWarnings("unchecked")
    public void applySavePolicy(Activity activityModel, Object activityInstance) throws RTXException {
        // The save policy uses the same release rules as the leave policy: none, offerToAll,
        // offerToGroup, reset, reDistribute.
        applyReleasePolicy(activityModel, activityInstance, activityModel.getSavePolicy());
    }

    /**
     * This method applies to the activity instance the policy stated into its
     * leavePolicy attribute for each activity processed after a leave event;
     * 
     * @param activityModel
     *            the processed activity model.
     * @param activityInstance
     *            the processed activity Instance.
     * @throws RTXException
     */
    @SuppressWarnings("unchecked")
    public void applyLeavePolicy(Activity activityModel, Object activityInstance) throws RTXException {
        // Leaving the activity that directly follows the user's own start event deletes the whole
        // process instance. Its scheduled jobs are cancelled before the deletion.
        if (canDeleteProcess(activityModel, activityInstance)) {
            Object processInstance = getProcessInstance(activityInstance);
            try {
                executionCtx.getScheduler().cancelActivityJobs(activityModel, activityInstance);
                executionCtx.getProcessObjectsDisposer().deleteProcessInstance(processInstance);
            } catch (Throwable e) {
                throw new RTXException(new StringBuffer("Unable to delete process '")
                        .append(processInstance)
                        .append("' on leaving activity '")
                        .append(activityModel)
                        .append("[OID:")
                        .append(getActivityInstanceOid(activityInstance))
                        .append("]'")
                        .toString(), e);
            }
        } else {
            applyReleasePolicy(activityModel, activityInstance, activityModel.getLeavePolicy());
        }
    }

    /**
     * Deletion requires all of the following. The instance is still open, with no last timestamp.
     * It has exactly one previous instance and at most one next instance. That previous instance
     * is a user-executed start event with nothing before it. Both instances are connected to the
     * same user.
     */
    private boolean canDeleteProcess(Activity activityModel, Object activityInstance) throws RTXException {
        // process cannot be deleted if the activity instance is closed.
        if (getAttributeValue(activityInstance, "activityInstanceLastTimestamp") != null) {
            return false;
        }
        Collection previousInstances = getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");

        // The process cannot be deleted if the activity instance has more than
        // one connected previous activity
        if (previousInstances.size() != 1) {
            return false;
        }

        Object previousInstance = previousInstances.iterator().next();

        // The process cannot be deleted if the activity instance has more than
        // one connected next activity
        if (getConnectedObjects(activityInstance, "previousActivityInstance2NextActivityInstances").size() > 1) {
            return false;
        }

        Object previousType = getActivityType(previousInstance);

        // The process can be deleted only if the previous activity is a start
        // event executed by a user and both activity instances are associated
        // with the same user.
        if ("startevent".equals(getAttributeValue(previousType, "activityTypeType"))) {

            // Start event with not empty previous activities set belongs to a
            // AndJoin
            // And it cannot be also user execution start event
            if (!getConnectedObjects(previousInstance, "nextActivityInstance2PreviousActivityInstances").isEmpty()) {
                return false;
            }
            if (bpManager.getActivityTypeModel(previousType).isUserExecution()) {
                Object activityUser = getConnectedObject(activityInstance, "activityInstance2User");
                Object previousUser = getConnectedObject(previousInstance, "activityInstance2User");
                // An instance without a user never qualifies, even when the previous one has no
                // user either.
                if (activityUser != null && activityUser.equals(previousUser)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Releases or reassigns the instance according to a save or leave policy. A null or unknown
     * policy throws.
     */
    private void applyReleasePolicy(Activity activityModel, Object activityInstance, String policy) throws RTXException {
        if ("none".equals(policy)) {
            // nothing to release
            return;
        } else if ("offerToAll".equals(policy)) {
            // remove both the group and the user assignment
            Object group = getConnectedObject(activityInstance, "activityInstance2Group");
            Object user = getConnectedObject(activityInstance, "activityInstance2User");
            if (group != null)
                disconnect(activityInstance, group, "activityInstance2Group");
            if (user != null)
                disconnect(activityInstance, user, "activityInstance2User");
        } else if ("offerToGroup".equals(policy)) {
            // unset users and don't change groups
            Object user = getConnectedObject(activityInstance, "activityInstance2User");
            if (user != null)
                disconnect(activityInstance, user, "activityInstance2User");
        } else if ("reset".equals(policy)) {
            // disassociate the current user (and group) and reset to previous
            // ones
            ActivityInstanceContext aiCtx = new ActivityInstanceContext(activityInstance, executionCtx);

            // Getting previous user and group
            Object prevUser = getUserByOid(aiCtx.getStringValue("PU"), executionCtx.hbSession);
            Object prevGroup = getGroupByOid(aiCtx.getStringValue("PG"), executionCtx.hbSession);

            // Setting previous user and group
            connect(activityInstance, prevUser, "activityInstance2User");
            connect(activityInstance, prevGroup, "activityInstance2Group");

            // Setting previous status
            executionCtx.getStatusHandler().setActivityInstanceStatus(activityInstance, aiCtx.getStringValue("PS"),
                    aiCtx.getTimestampValue("PTS"));

            // Resetting temporary variables
            aiCtx.set("PU", null).set("PG", null).set("PS", null).set("PTS", null).store();

            // This flush is needed to make sure that backup values have been
            // restored correctly on DB and avoid conflicts with activity
            // distribution.
            executionCtx.hbSession.flush();
        } else if ("reDistribute".equals(policy)) {
            // disassociate the current user (and group) and distribute the
            // activity
            Object activityUser = getConnectedObject(activityInstance, "activityInstance2User");
            Object activityGroup = getConnectedObject(activityInstance, "activityInstance2Group");

            // Removing current user and group
            disconnect(activityInstance, "activityInstance2User");
            disconnect(activityInstance, "activityInstance2Group");

            executionCtx.hbSession.update(activityInstance);

            // This flush is needed to save user and group removal on DB and
            // avoid conflicts with activity distribution.
            executionCtx.hbSession.flush();

            // This also runs the unique-group fallback, so a single-group activity type never
            // stays without a group.
            distributeActivity(activityModel, activityInstance, new Pair(activityUser != null ? getAttributeValue(activityUser, "userOID")
                    : null, activityGroup != null ? getAttributeValue(activityGroup, "groupOID") : null));
        } else {
            throw new RTXException(new StringBuffer("The activity '").append(activityModel)
                    .append("' has an invalid save/leave policy '").append(policy).append("'").toString());
        }
    }

    /**
     * Connects the activity type's group when the instance has no group and the type has exactly
     * one group. Zero or several groups leave the instance unchanged.
     */
    private void connectToUniqueGroup(Activity activityModel, Object activityInstance) throws RTXException {
        Object group = getConnectedObject(activityInstance, "activityInstance2Group");
        if (group == null) {
            Object activityType = getActivityType(activityInstance);
            Collection groups = getConnectedObjects(activityType, "activityType2Groups");
            if (groups.size() == 1) {
                connect(activityInstance, groups.iterator().next(), "activityInstance2Group");
            }
        }
    }

    /**
     * Returns null only when there is no session user. A user without a matching candidate group
     * gives the pair (user, null).
     */
    private Pair getCurrentUserAndGroup(Collection groups) throws RTXException {
        Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
        Object group = getMatchingGroup(user, groups);
        if (user == null && group == null)
            return null;
        return new Pair(user, group);
    }

    /**
     * Group priority: first the session group, if it is both a candidate and one of the user's
     * groups. Next the user's default group, if it is a candidate. Last the first of the user's
     * groups that is a candidate, in the iteration order of that set. A null user gives null.
     */
    public Object getMatchingGroup(Object user, Collection groups) throws RTXException {
        if (user == null)
            return null;
        Object group = getGroup(executionCtx.sessionCtx, executionCtx.hbSession);
        Set userGroups = getUserGroups(user);

        if (group != null && groups.contains(group) && userGroups.contains(group))
            return group;

        group = getConnectedObject(user, "User2DefaultGroup");
        if (groups.contains(group))
            return group;
        for (Iterator iterator = userGroups.iterator(); iterator.hasNext();) {
            Object candidateGroup = iterator.next();
            if (groups.contains(candidateGroup)) {
                return candidateGroup;
            }
        }
        return null;
    }

    /**
     * Walks backward from each previous instance in turn and returns the first user and group
     * found. An instance with no previous instance gives null.
     */
    private Pair getPreviousUserAndGroup(Object processInstance, Object activityInstance, Collection groups) throws RTXException {
        Collection previousActivityInstances = getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");
        if (previousActivityInstances.isEmpty())
            return null;
        for (Iterator iterator = previousActivityInstances.iterator(); iterator.hasNext();) {
            Object previousActivityInstance = iterator.next();
            Pair pair = visitProcess(processInstance, previousActivityInstance, groups, false);
            if (pair != null)
                return pair;
        }
        return null;
    }

    /**
     * Starts from the first start-event instance the query returns. The walk goes forward first
     * and falls back to a backward walk.
     */
    private Pair getFirstLaneUserAndGroup(Object processInstance, Collection groups) throws RTXException {
        Object processInstanceOid = getProcessInstanceOid(processInstance);
        List groupOids = new ArrayList();
        for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
            groupOids.add(getAttributeValue(iterator.next(), "groupOID"));
        }
        String startTypes[] = Activity.getStartEventTypes();
        Query query = bpManager.getActivityInstancesByTypeQuery(executionCtx.hbSession, processInstanceOid, startTypes);
        Object startActivityInstance = QueryHelper.firstResult(query);
        if (startActivityInstance == null)
            return null;
        Pair pair = visitProcess(processInstance, startActivityInstance, groups, true);
        if (pair == null) {
            return visitProcess(processInstanceOid, startActivityInstance, groups, false);
        }
        return pair;
    }

    /**
     * Depth-first search for the nearest instance whose group is a candidate. A forward walk skips
     * instances owned by another process instance, so sub processes are not entered. A backward
     * walk follows the owner of each instance.
     */
    private Pair visitProcess(Object processInstance, Object activityInstance, Collection groups, boolean forward)
            throws RTXException {
        Pair pair = getActivityInstanceUserAndGroup(activityInstance, groups);
        if (pair == null) {
            // If a valid user/group cannot be determined for the current
            // activity instance, follow the execution of the process
            String roleId = forward ? "previousActivityInstance2NextActivityInstances" : "nextActivityInstance2PreviousActivityInstances";
            Collection activityInstances = getConnectedObjects(activityInstance, roleId);
            for (Iterator i = activityInstances.iterator(); i.hasNext();) {
                Object candidateInstance = i.next();
                Object processOwner = getConnectedObject(candidateInstance, "activityInstance2ProcessInstance");
                if (forward && !processInstance.equals(processOwner)) {
                    // Do not consider next activity instances owned by
                    // sub process
                    continue;
                }
                pair = getActivityInstanceUserAndGroup(candidateInstance, groups);
                if (pair == null) {
                    pair = visitProcess(processOwner, candidateInstance, groups, forward);
                }
                if (pair != null) {
                    return pair;
                }
            }
        }
        return pair;
    }

    /**
     * An instance qualifies only when its group is one of the candidates. The user in the returned
     * pair may be null.
     */
    private Pair getActivityInstanceUserAndGroup(Object activityInstance, Collection groups) throws RTXException {
        Object group = getConnectedObject(activityInstance, "activityInstance2Group");
        if (!groups.contains(group)) {
            return null;
        }
        Object user = getConnectedObject(activityInstance, "activityInstance2User");
        return new Pair(user, group);
    }

    /**
     * Runs the model's distribution module. The module must declare an activityInstanceOid input,
     * and the instance OID is also passed as "task.oid". An "error" result code, an unreadable
     * userOid or groupOid, or a validation failure gives null, which leaves the instance
     * unassigned.
     */
    private Pair executeModule(Activity activityModel, Object activityInstance, Object processInstance, Collection groups,
            Pair prevUserAndGroup) throws RTXException {
        String moduleId = activityModel.getDistributionModuleId();
        if (moduleId == null) {
            return null;
        }

        OperationModuleService opModule = (OperationModuleService) rtx.getService(moduleId);

        String activityInstanceParamId = opModule.getInputParameterIdByName("activityInstanceOid");
        if (StringUtils.isBlank(activityInstanceParamId))
            throw new RTXException(
                    new StringBuffer(
                            "The input parameter named 'activityInstanceOid' is missing for the operation module ")
                            .append(opModule.getName()).append("[").append(opModule.getId()).append("]").toString());
        Map localCtx = Contexts.newLocalContext(executionCtx.localCtx);
        localCtx.put(activityInstanceParamId, getActivityInstanceOid(activityInstance));
        localCtx.put("task.oid", getActivityInstanceOid(activityInstance));
        if (prevUserAndGroup != null) {
            String prevUserParamId = opModule.getInputParameterIdByName("previousUserOid");
            if (prevUserParamId != null) {
                localCtx.put(prevUserParamId, prevUserAndGroup.first);
            }
            String prevGroupParamId = opModule.getInputParameterIdByName("previousGroupOid");
            if (prevGroupParamId != null) {
                localCtx.put(prevGroupParamId, prevUserAndGroup.second);
            }
        }

        Object resultBean = opModule.execute(localCtx, executionCtx.sessionCtx);

        Object resultCode = BeanHelper.getBeanProperty(resultBean, "resultCode", service);
        if ("error".equals(resultCode))
            return null;

        String userOid = null;
        String groupOid = null;
        String fallbackPolicy = null;
        String[] candidateUsers = null;
        try {
            userOid = BeanHelper.asString(BeanHelper.getBeanProperty(resultBean, "userOid", bpManager));
        } catch (Exception e) {
            log.error(
                    new StringBuffer("Unable to retrieve the output parameter named 'userOid' for the module '")
                            .append(moduleId).append("'").toString(), e);
            return null;
        }
        try {
            groupOid = BeanHelper.asString(BeanHelper.getBeanProperty(resultBean, "groupOid", bpManager));
        } catch (Exception e) {
            log.error(
                    new StringBuffer("Unable to retrieve the output parameter named 'groupOid' for the module '")
                            .append(moduleId).append("'").toString(), e);
            return null;
        }
        // fallbackPolicy and candidateUserOids are optional outputs, and failing to read them is
        // not an error.
        try {
            fallbackPolicy = BeanHelper.asString(BeanHelper.getBeanProperty(resultBean, "fallbackPolicy", bpManager));
        } catch (Exception e) {
            // a missing fallback policy is ignored
        }
        try {
            candidateUsers = BeanHelper.asStringArray(BeanHelper.getBeanProperty(resultBean, "candidateUserOids", bpManager));
        } catch (Exception e) {
            // missing candidate users are ignored
        }
        try {
            Object user = null;
            Object group = null;
            if (!StringUtils.isBlank(groupOid)) {
                // The OID string is converted to the Java type of the groupOID attribute before
                // loading the entity.
                Object typedValue = ConvertUtils.convert(groupOid, ms.getAttributeJavaType("groupOID"));
                group = executionCtx.hbSession.load(ms.getEntityClass("Group"), (Serializable) typedValue);
            }
            // The group must be a candidate group of the activity type. Such invalid results are
            // caught below, logged, and turned into a null result.
            if (group != null && !groups.contains(group)) {
                throw new RTXException(new StringBuffer("Invalid group '").append(group)
                        .append("' for activity '").append(activityInstance).append("'").toString());
            }
            // With a group, the user must be a member of it or have it as default group. Without
            // one, the user must belong to any group of the activity type.
            Set users = getValidUsers(getActivityType(activityInstance), group);
            if (!StringUtils.isBlank(userOid)) {
                Object typedValue = ConvertUtils.convert(userOid, ms.getAttributeJavaType("userOID"));
                user = executionCtx.hbSession.load(ms.getEntityClass("User"), (Serializable) typedValue);
            }
            if (user != null && !users.contains(user)) {
                throw new RTXException(new StringBuffer("Invalid user '").append(user)
                        .append("' for activity '").append(activityInstance).append("'").toString());
            }
            // Only when the module names neither a user nor a group does the fallback policy
            // apply. A "custom" fallback is ignored so the module cannot re-run itself. The
            // fallback returns before candidate users are connected.
            if (user == null && group == null && !StringUtils.isBlank(fallbackPolicy) &&
                    !"custom".equals(fallbackPolicy)) {
                return getUserAndGroup(activityModel, activityInstance, processInstance, groups, fallbackPolicy, prevUserAndGroup);
            }
            if (!ArrayUtils.isEmpty(candidateUsers)) {
                for (int index = 0; index < candidateUsers.length; index++) {
                    Object candidateUser = getUserByOid(candidateUsers[index], executionCtx.hbSession);
                    // Candidate users outside the valid user set are skipped silently.
                    if (users.contains(candidateUser)) {
                        connect(activityInstance, candidateUser, "activityInstance2CandidateUsers");
                    }
                }
            }
            return new Pair(user, group);
        } catch (Exception e) {
            log.error(new StringBuffer("Unable to retrieve user having OID = '").append(userOid).append("'").toString(), e);
        }
        return null;
    }

    /**
     * Collects the users of the given group or, when no group is given, the
     * users of all the groups of the given activity type.
     */
    private Set getValidUsers(Object activityType, Object group) throws RTXException {
        Set users = new HashSet();
        // The result is the union of the group's members and the users having it as default group.
        // The set drops duplicates.
        if (group != null) {
            users.addAll(getConnectedObjects(group, "Group2User"));
            users.addAll(getConnectedObjects(group, "DefaultGroup2User"));
        } else if (activityType != null) {
            Collection actTypeGroups = getConnectedObjects(activityType, "activityType2Groups");
            for (Iterator iterator = actTypeGroups.iterator(); iterator.hasNext();) {
                users.addAll(getValidUsers(null, iterator.next()));
            }
        }
        return users;
    }

    /**
     * Picks the user with the lowest count of ready or active activities in the managed processes,
     * among the candidate groups.
     */
    private Pair getLessPressedUserAndGroup(Collection groups) throws RTXException {
        List groupOids = new ArrayList();
        for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
            groupOids.add(getAttributeValue(iterator.next(), "groupOID"));
        }

        Object[] processOIDs = bpManager.getManagedProcessOIDs(executionCtx.hbSession);
        List result = bpManager.getUserActivityCountQuery(executionCtx.hbSession, processOIDs, groupOids.toArray()).list();
        if (result.isEmpty())
            return null;

        Map balanceMap = new HashMap();
        for (Iterator iterator = result.iterator(); iterator.hasNext();) {
            Object[] row = BeanHelper.asObjectArray(iterator.next());
            // Each row holds the user OID, a status and a count. A user seen only with other
            // statuses is still included with a count of 0.
            if (!"ready".equals(row[1]) && !"active".equals(row[1])) {
                if (!balanceMap.containsKey(row[0])) {
                    balanceMap.put(row[0], new Long(0));
                }
                continue;
            }
            // A user's ready and active counts are summed. A count that does not parse as a number
            // is taken as 0.
            Long prev = (Long) balanceMap.get(row[0]);
            balanceMap.put(row[0], new Long(NumberUtils.toLong(BeanHelper.asString(row[2]))
                    + (prev != null ? prev.longValue() : 0)));
        }

        // Search for the user with the lowest valued count
        long count = Long.MAX_VALUE;
        Object userOid = null;
        for (Iterator iterator = balanceMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            long balance = ((Long) entry.getValue()).longValue();
            // Strictly lower wins, so among equal counts the first entry in HashMap order is kept.
            // For example, with counts u1=3, u2=0 and u3=0, either u2 or u3 can be chosen.
            if (balance < count) {
                count = balance;
                userOid = entry.getKey();
            }
        }

        if (userOid != null) {

            // The OID from the query row is used directly as the entity identifier.
            Object user = executionCtx.hbSession.load(ms.getEntityClass("User"), (Serializable) userOid);
            Set userGroups = getUserGroups(user);
            for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
                Object group = iterator.next();
                if (userGroups.contains(group)) {
                    return new Pair(user, group);
                }
            }
            // The user belongs to no candidate group. The caller then tries to derive a group from
            // the user.
            return new Pair(user, null);
        }
        return null;
    }

    /**
     * This method checks if the processed activity model and its associated
     * activity instance requires distribution.
     * 
     * @param activityModel
     *            the processed activity model.
     * @return true iff the activity model and instance requires distribution.
     * @throws RTXException
     */
    public boolean isDistributableActivity(Activity activityModel, Object activityInstance) throws RTXException {
        // Only user-executed activities are distributed. A start event is distributed only when no
        // instance precedes it.
        if (!activityModel.isUserExecution())
            return false;
        if (activityModel.isStartEvent()) {
            Collection nextActivities = getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");
            return nextActivities.isEmpty();
        }
        return true;
    }
}
