package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.handlers.StatusHandler;
import com.cyderex.units.bpm.model.Activity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.SetUtils;

/**
 * The User Notifier.
 */
public class UserNotifier extends BPHelper {

	/**
	 * Both sets hold oids in string form, so lookups must use BeanHelper.asString as well.
	 */
	private Set usersToNotify = new HashSet();
	private Set deathActivities = new HashSet();
	
    private final boolean enable;
	
	/**
	 * Create the User Notifier.
	 * 
	 * @param service the RTX service.
	 */
	public UserNotifier(RTXService service) throws RTXException {
		super(service);
		// Enabled unless the property is exactly "false"; a missing property leaves it enabled.
		this.enable = !"false".equals(service.getManager().getConfigurationProperties().get("bpm.enableUserNotifier"));
	}
	
	/**
	 * Add the users to notify.
	 * 
	 * @param users the users to notify.
	 */
	public synchronized void addUsersToNotify(Set users) {
		if (enable && users != null) {
			usersToNotify.addAll(users);
		}
	}
	
	/**
	 * Called when an {@link Activity} instance changed.
	 * @param activityModel the {@link Activity} model.
	 * @param activityInstance the {@link Activity} instance with changes.
	 * @throws RTXException in case of error processing.
	 */
	public synchronized void activityInstanceChanged(Activity activityModel, Object activityInstance) throws RTXException {

	    if (!enable || !activityModel.isUserExecution()) {
	        return;
	    } 

	    // Crude size bound: past 1000 entries, every pending user is dropped, and
	    // isUserDataChanged returns false for them until their data changes again.
	    if (usersToNotify.size() > 1000) {
			usersToNotify.clear();
		}
		// An activity that is no longer alive is recorded as dead. The set gets the same
		// 1000-entry bound.
		if (!StatusHandler.isAliveStatus(BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus")))) {
		    if (deathActivities.size() > 1000) {
                deathActivities.clear();
            }
			deathActivities.add(BeanHelper.asString(getActivityInstanceOid(activityInstance)));
		}
		
		
		// Users are added even when the activity has just been marked dead.
		usersToNotify.addAll(getUsersToNotify(activityModel, activityInstance));
	}

	/**
     * Called when an {@link Activity} instances is being removed.
     * @param activityModel the {@link Activity} model.
     * @param activityInstance the {@link Activity} instance which is deleted.
     * @throws RTXException in case of error processing.
     */	
	public synchronized void activityInstanceRemoved(Activity activityModel, Object activityInstance) throws RTXException {

	    if (!enable || !activityModel.isUserExecution()) {
	        return;
	    } 
	    
		if (deathActivities.size() > 1000) {
			deathActivities.clear();
		}
		deathActivities.add(BeanHelper.asString(getActivityInstanceOid(activityInstance)));

		usersToNotify.addAll(getUsersToNotify(activityModel, activityInstance));
	}
	
	/**
	 * Gets the users to notify for the {@link Activity}.
	 * @param activityModel the {@link Activity} model.
	 * @param activityInstance the {@link Activity} instance.
	 * @return the user oids to be notified.
	 * @throws RTXException in case of error processing.
	 */
	public synchronized Set getUsersToNotify(Activity activityModel, Object activityInstance) throws RTXException {

	    // Returns the shared empty set when disabled or for non-user activities. Otherwise it
	    // collects the users of every group linked to the activity type, deduplicated by string
	    // oid.
	    if (!enable || !activityModel.isUserExecution()) {
            return SetUtils.EMPTY_SET;
        } 
	    
	    Set users = new HashSet();
		Collection groups = getConnectedObjects(getActivityType(activityInstance), "activityType2Groups");
		for (Iterator i = groups.iterator(); i.hasNext();) {
			Collection groupUsers = getGroupUsers(i.next());
			for (Iterator u = groupUsers.iterator(); u.hasNext();) {
				Object object = u.next();
				users.add(BeanHelper.asString(getAttributeValue(object, "userOID")));
			}
		}
		return users;
	}
	
	/**
	 * Check if the user has changed.
	 * @param userOid the user id to check.
	 * @return <b>true</b> if the user has changed since the last check otherwise <b>false</b>.
	 */
	public synchronized boolean isUserDataChanged(Object userOid) {
		// The removal makes this one-shot: it returns true once per recorded change, then false
		// until the user is added again.
		if (enable && usersToNotify.remove(BeanHelper.asString(userOid))) {
			return true;
		}	
		return false;
	}
	
	/**
	 * Check if the activity is alive.
	 * @param activityInstanceOid the activity instance to check.
	 * @return <b>false</b> if the activity was marked as dead otherwise <b>true</b>.
	 */
	public synchronized boolean isActivityAlive(Object activityInstanceOid) {
		// Also consumes the mark, so a second call for the same oid returns true. This is not
		// gated by the enable flag, but when disabled the set stays empty.
		return !deathActivities.remove(BeanHelper.asString(activityInstanceOid));
	}
}
