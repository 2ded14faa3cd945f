package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Represents a lane of the model
 * 
 */
public class Lane extends BPMNode {

	/**
	 * The activities of this lane
	 */
	private List activities;

	/**
	 * If the lane is manual
	 */
	private boolean manualLane;

	/**
	 * If it is a service lane
	 */
	private boolean serviceLane;

	/**
	 * If notify the users about the new task
	 */
	private boolean notifyUsers;

	/**
	 * The notification message
	 */
	private String notificationMessage;

	/**
	 * The notification module id
	 */
	private List notificationModuleIds;

	/**
	 * The site view id
	 */
	private String siteViewId;

	/**
	 * The distribution module id
	 */
	private String distributionModuleId;

	/**
	 * The lane roles
	 */
	private List roles;

	/**
	 * Lane constructor
	 * 
	 * @param element The process model element
	 * @param parentNode The container node
	 * @param id2Element The map of element ids
	 * @param uuid2Element The map of element uuids
	 * @param rtx The RTX manager
	 * @throws RTXException
	 */
	protected Lane(Element element, BPMNode parentNode, Map id2Element, Map uuid2Element, RTXManager rtx)
			throws RTXException {
		super(element, parentNode, id2Element, uuid2Element, rtx);

		Map extraInfo = getProcess().getExtraInfo(getId());
		// Lane roles start from the process roles; roles named on the lane are appended without
		// duplicates.
		roles = new ArrayList(this.getProcess().getRoles());
		String[] roleUUIDs = StringUtils.split(getAttribute("roles"), " ");
		for (int i = 0; i < roleUUIDs.length; i++) {
			Role roleModel = (Role) getByUUID(roleUUIDs[i]);
			// One unknown role UUID makes the whole lane fail.
			if (roleModel == null) {
				throw new RTXException(new StringBuffer().append("Invalid role '").append(roleUUIDs[i]).append(
						"' on lane '").append(getName()).append("[").append(getId()).append("]").append("'")
						.toString());
			}
			if (!roles.contains(roleModel)) {
				roles.add(roleModel);
			}
		}
		// A lane with no roles gets one built from its own element, so getRoles is never empty.
		if (roles.isEmpty()) {
			roles.add(new Role(element));
		}
		roles = makeUnmodifiable(roles);
		if (extraInfo != null) {
			distributionModuleId = (String) extraInfo.get("distributionModuleId");
		}
		notifyUsers = "true".equals(getAttribute("embeddedNotification"))
				|| "true".equals(getAttribute("mailNotification")) || "true".equals(getAttribute("customNotification"));
		notificationModuleIds = new ArrayList();
		if (notifyUsers) {
			notificationMessage = getAttribute("notificationMessage");
			if (extraInfo != null) {
				// Module ids are separated by whitespace and are read only when some notification
				// is enabled.
				String[] moduleIds = StringUtils.split((String) extraInfo.get("notificationModuleIds"));
				if (!ArrayUtils.isEmpty(moduleIds)) {
					notificationModuleIds.addAll(Arrays.asList(moduleIds));
				}
			}
		}
		notificationModuleIds = makeUnmodifiable(notificationModuleIds);
		// The default applies even when notifications are off, so the message is never null or
		// empty.
		notificationMessage = StringUtils.defaultIfEmpty(notificationMessage,
				"New queued activity: ${activityName} in process ${processInstanceName}");

		if (extraInfo != null) {
			siteViewId = (String) extraInfo.get("siteView");
		}
		activities = new ArrayList();
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element child = (Element) iterator.next();
			// Only child elements whose tag is a key of TAG_TYPE_MAPPING become activities; other
			// children are ignored.
			if (Activity.TAG_TYPE_MAPPING.keySet().contains(child.getName())) {
				activities.add(new Activity(child, this, id2Element, uuid2Element, rtx));
			}
		}
	}

	/**
	 * Initializes the lane
	 * 
	 * @throws RTXException
	 */
	protected void postInit() throws RTXException {

		for (Iterator iterator = activities.iterator(); iterator.hasNext();) {
			Activity activity = (Activity) iterator.next();
			try {
				activity.postInit();
			}
			catch (Exception e) {
				// Wraps any failure with the name of the activity that caused it.
				throw new RTXException(new StringBuffer().append("Unable to initialize activity '").append(activity)
						.append("'").toString(), e);
			}
		}

		// Both flags start true and are only ever cleared, so an empty lane, or one holding only
		// manual activities, counts as both manual and service.
		manualLane = true;
		serviceLane = true;
		for (Iterator iterator = activities.iterator(); iterator.hasNext();) {
			Activity activity = (Activity) iterator.next();
			if (activity.isManualExecution()) {
				continue;
			}
			// User, gateway, task and subprocess activities make the lane non-manual; only user
			// activities make it non-service.
			if (activity.isUserExecution() || activity.isGateway() || "task".equals(activity.getType())
					|| "subprocess".equals(activity.getType())) {
				manualLane = false;
			}
			if (activity.isUserExecution()) {
				serviceLane = false;
			}
		}
	}

	/**
	 * @return if the lane is manual
	 */
	public boolean isManual() {
		return manualLane;
	}

	/**
	 * @return if it is a service lane
	 */
	public boolean isService() {
		return serviceLane;
	}

	/**
	 * @return if notify the users about the new task
	 */
	public boolean notifyUsers() {
		return notifyUsers;
	}

	/**
	 * @return The part module ids where to get users to notify
	 */
	public List getNotificationModuleIds() {
		// Prototypes never notify through modules.
		if (isPrototype()) {
			return ListUtils.EMPTY_LIST;
		}
		return notificationModuleIds;
	}

	/**
	 * @return The notification message
	 */
	public String getNotificationMessage() {
		return notificationMessage;
	}

	/**
	 * @return If the users must be notified through the web
	 */
	public boolean webNotification() {
		// In a prototype, custom and mail notification fall back to web notification.
		if (isPrototype()
				&& ("true".equals(getAttribute("customNotification")) || "true".equals(getAttribute("mailNotification")))) {
			return true;
		}
		else if ("true".equals(getAttribute("embeddedNotification"))) {
			return true;
		}
		return false;
	}

	/**
	 * @return If mail notification was set
	 */
	public boolean mailNotification() {
		// Mail is never sent from a prototype.
		if (!isPrototype() && "true".equals(getAttribute("mailNotification"))) {
			return true;
		}
		return false;
	}

	/**
	 * @return The activities
	 */
	public List getActivities() {
		return activities;
	}

	/**
	 * @return the process
	 */
	public Process getProcess() {
		return (Process) parentNode;
	}

	/**
	 * @return the site view identifier
	 */
	public String getSiteViewId() {
		return siteViewId;
	}

	/**
	 * @return the associated distribution policy name
	 */
	public String getDistributionPolicy() {
		return StringUtils.defaultIfEmpty(getAttribute("distributionPolicy"), "default");
	}

	/**
	 * @return the associated distribution module identifier
	 */
	public String getDistributionModuleId() {
		return distributionModuleId;
	}

	/**
	 * @return The description
	 */
	public String getDescription() {
		// A localized process returns the bundle key instead of the text.
		if (getProcess().isLocalized()) {
			return getDescriptionBundleKey();
		}
		else {
			return super.getDescription();
		}
	}
	
	/**
	 * @return The roles of this lane
	 */
	public List getRoles() {
		return roles;
	}

	/**
	 * @return String representation of this lane
	 */
	public String toString() {
		return new StringBuffer().append(getName()).append("[id:").append(getId()).append("]").toString();
	}
}
