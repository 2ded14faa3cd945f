/*
 * Works out which users should be notified when an activity instance is reached, and delivers
 * those notifications. getNotificationOperations walks back from a user-execution instance through
 * its previous instances, recursing through non-user steps and into subprocesses. For each
 * predecessor found in a different lane than the notified activity, it builds a
 * NotificationOperation from the flow connector and the target lane settings. notifyUsers delivers
 * resolved messages to user oids, either as Notification entities linked to the user and activity
 * instance or as mail through the manager's SMTP server. Persistence uses the Hibernate session of
 * the shared execution context, and failures inside each web or mail delivery are logged, not
 * thrown.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.SMTPServer;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.operations.NotificationOperation;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class Notifier extends BPHelper {

	/**
	 * Supplies the Hibernate session and the message resolver used by every persisting or
	 * message-resolving method here.
	 */
	private final ExecutionContext executionCtx;

	protected Notifier(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * Returns the set of {@code NotificationOperation} for the specified
	 * {@code activityInstance}, found by walking back through the previous
	 * activity instances (also traversing subprocesses) and collecting the
	 * lane crossings.
	 * 
	 * @param activityInstance
	 *            the activity instance to notify
	 * @return the set of {@code NotificationOperation}, may be empty but never
	 *         {@code null}
	 * @throws RTXException
	 * 
	 * @see #getLaneCrossingNotifications(Activity, Object, Object)
	 **/
	public Set getNotificationOperations(Object activityInstance)
			throws RTXException {
		Activity activityModel = this.bpManager
				.getActivityTypeModel(getActivityType(activityInstance));
		// Start events and non-user activities get SetUtils.EMPTY_SET, which is immutable, so
		// callers must not add to the returned set.
		if (!activityModel.isUserExecution() || activityModel.isStartEvent())
			return SetUtils.EMPTY_SET;
		// The notified instance is also the first visited one, so the walk starts from its direct
		// predecessors.
		return getLaneCrossingNotifications(activityModel, activityInstance,
				activityInstance);
	}

	/*
	 * Note that this should not return null!
	 */
	private Set getLaneCrossingNotifications(Activity notifiedActivityModel,
			Object notifiedInstance, Object visitedInstance)
			throws RTXException {
		// Keeps operations in the order they are found, across recursive calls that are merged
		// with addAll.
		Set operations = new LinkedHashSet();
		Activity visitedModel = this.bpManager
				.getActivityTypeModel(getActivityType(visitedInstance));
		// Lanes are compared by name further down, not by object identity.
		Lane targetLane = notifiedActivityModel.getLane();
		Collection previousInstances = getConnectedObjects(visitedInstance,
				"nextActivityInstance2PreviousActivityInstances");
		for (Iterator iterator = previousInstances.iterator(); iterator
				.hasNext();) {
			Object previousInstance = iterator.next();
			Activity previousModel = this.bpManager
					.getActivityTypeModel(getActivityType(previousInstance));
			// A predecessor in another lane ends the walk along that branch and yields at most one
			// operation for the crossing.
			if (!targetLane.getName().equals(
					previousModel.getLane().getName())) {
				// a lane has been crossed!
				String sourceId = previousModel.getId();
				// Stays null for subprocess predecessors; otherwise the predecessor's
				// activityInstanceEventId is passed to the connector lookup together with the
				// source and target ids.
				String eventId = null;
				if (!"subprocess".equals(previousModel.getType()))
					eventId = BeanHelper.asString(getAttributeValue(
							previousInstance,
							"activityInstanceEventId"));
				// The lookup uses the visited model's process, so inside a subprocess the
				// connector comes from that subprocess; flowCon may be null, and
				// createNotificationOperation then relies on the lane alone.
				FlowConnector flowCon = visitedModel.getProcess()
						.getFlowConnector(sourceId, eventId,
								visitedModel.getId());
				NotificationOperation operation = createNotificationOperation(
						notifiedInstance, flowCon, targetLane);
				if (operation != null)
					operations.add(operation);
			} else if ("subprocess".equals(previousModel.getType())) {
				// we had just a subprocess
				if (visitedModel.isStartEvent()) {
					// From a start event the walk simply continues through the subprocess
					// instance.
					operations.addAll(getLaneCrossingNotifications(
							notifiedActivityModel, notifiedInstance,
							previousInstance));
				} else {
					// From any other activity, the walk descends into the process instances the
					// subprocess started and resumes from their end events.
					operations.addAll(getProcessCrossingNotifications(
							notifiedActivityModel, notifiedInstance,
							previousInstance));
				}
			} else if (previousModel.isUserExecution()
					&& !previousModel.isStartEvent()) {
				// nop, we are into the same lane and this is a user execution
				// event, so its lane has already checked
			} else {
				// other stuff, continue the walk back
				operations.addAll(getLaneCrossingNotifications(
						notifiedActivityModel, notifiedInstance,
						previousInstance));
			}
		}
		// May be empty but never null, which the recursive addAll calls depend on.
		return operations;
	}

	private Set getProcessCrossingNotifications(Activity notifiedActivityModel,
			Object notifiedInstance, Object subprocActInstance)
			throws RTXException {
		// Successors belonging to a different process instance than this one are treated as the
		// started subprocess instances.
		Object currentProcessInstance = getProcessInstance(subprocActInstance);
		Collection nextActivityInstances = getConnectedObjects(
				subprocActInstance,
				"previousActivityInstance2NextActivityInstances");
		// A HashSet makes several successors that share one process instance visit it only once.
		Set subprocesses = new HashSet();
		for (Iterator iterator = nextActivityInstances.iterator(); iterator
				.hasNext();) {
			Object activityProcess = getProcessInstance(iterator.next());
			if (!activityProcess.equals(currentProcessInstance))
				subprocesses.add(activityProcess);
		}
		for (Iterator iterator = subprocesses.iterator(); iterator.hasNext();) {
			Object processInstance = iterator.next();
			Collection activityInstances = getConnectedObjects(processInstance,
					"processInstance2ActivityInstances");
			for (Iterator iterator2 = activityInstances.iterator(); iterator2
					.hasNext();) {
				Object activityInstance = iterator2.next();
				Activity activityModel = this.bpManager
						.getActivityTypeModel(getActivityType(activityInstance));
				// Only end events are walked back from. The first one that yields a non-empty set
				// returns at once: with two end events where the first gives one operation, the
				// second is never visited.
				if (activityModel.isEndEvent()) {
					Set operations = getLaneCrossingNotifications(
							notifiedActivityModel, notifiedInstance,
							activityInstance);
					if (!operations.isEmpty())
						return operations;
				}
			}
		}
		// Immutable empty set when no end event produced any operation.
		return SetUtils.EMPTY_SET;
	}

	private NotificationOperation createNotificationOperation(
			Object activityInstance, FlowConnector flowCon, Lane targetLane)
			throws RTXException {
		// The connector flag decides when it is true; the lane flag is only read when the
		// connector is absent or false, so connector false and lane true still notifies.
		boolean notify = false;
		if (flowCon != null)
			notify = flowCon.notifyUsers();
		if (!notify) // the lane boolean property is only considered if the
						// connector boolean property is false
			notify = targetLane.notifyUsers();
		if (!notify)
			return null;
		// The connector message is used unless it is null, in which case the lane message applies.
		String msg = null;
		if (flowCon != null)
			msg = flowCon.getNotificationMessage();
		if (msg == null)
			msg = targetLane.getNotificationMessage();

		// Each channel is on if either the connector or the lane enables it.
		boolean web = (flowCon != null && flowCon.webNotification())
				|| targetLane.webNotification();
		boolean mail = (flowCon != null && flowCon.mailNotification())
				|| targetLane.mailNotification();
		// Copies the lane's module ids so that appending the connector's ids leaves the lane's
		// list untouched; duplicates are kept.
		List moduleIds = new ArrayList(targetLane.getNotificationModuleIds());
		if (flowCon != null)
			moduleIds.addAll(flowCon.getNotificationModuleIds());
		// Even when notify is true, an operation with no channel and no modules is dropped as
		// null.
		if (!web && !mail && moduleIds.isEmpty())
			return null;
		// The operation carries the oid of the notified instance, not of the predecessor where the
		// lane was crossed.
		return new NotificationOperation(
				getActivityInstanceOid(activityInstance), msg, web, mail,
				moduleIds);
	}

	/**
	 * Performs a notification of the message resolved with
	 * {@code notificationMessages} to the specified {@code userOids} through
	 * Web notification and/or mail notification. An array of
	 * {@code notificationMessages} can be specified: in this case, each message
	 * is routed to the corresponding user.
	 * 
	 * 
	 * @param userOids
	 *            the notified users
	 * @param activityInstance
	 * @param notificationMessages
	 *            the raw notification message (it is resolved according to the
	 *            {@code activityInstance})
	 * @param web
	 *            {@code true} to perform web notifications
	 * @param mail
	 *            {@code true} to perform mail notifications
	 * @param localContext
	 *            the parametric context (see
	 *            {@link ExecutionContext#localCtx})
	 * @throws RTXException
	 */
	public void notifyUsers(Object[] userOids, Object activityInstance,
			String[] notificationMessages, boolean web, boolean mail,
			Map localContext) throws RTXException {
		// ArrayUtils.isEmpty treats null like an empty array, so null users or messages just
		// return.
		if (ArrayUtils.isEmpty(userOids) || activityInstance == null
				|| ArrayUtils.isEmpty(notificationMessages))
			return;
		MessageResolver messageHandler = this.executionCtx
				.getMessageResolver();
		// The mail template is read once per call, and only when mail is requested.
		String body = mail ? getMailBody() : null;
		for (int i = 0; i < userOids.length; i++) {
			String message = null;
			if (!ArrayUtils.isEmpty(notificationMessages)) {
				// A single message is shared by all users; otherwise message i goes to user i, so
				// the array must be at least as long as userOids.
				if (notificationMessages.length == 1)
					message = messageHandler.computeMessage(
							notificationMessages[0], activityInstance, null,
							localContext);
				else
					message = messageHandler.computeMessage(
							notificationMessages[i], activityInstance, null,
							localContext);
			}
			if (web)
				performWebNotification(BeanHelper.asString(userOids[i]),
						message, activityInstance);
			if (mail) {
				body = messageHandler.computeMessage(body, activityInstance,
						null, localContext);
				performMailNotification(BeanHelper.asString(userOids[i]),
						message, body);
			}
		}
	}

	/**
	 * Reads NotificationMailBody.txt relative to this class's package on the classpath; any
	 * failure becomes an RTXException, and the stream is closed quietly in every case.
	 */
	private String getMailBody() throws RTXException {
		InputStream input = null;
		try {
			input = getClass().getResourceAsStream(
					"NotificationMailBody.txt");
			return IOUtils.toString(input);
		} catch (Exception e) {
			throw new RTXException("Unable to read 'NotificationMailBody.txt'", e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	private void performWebNotification(String userOid, String message,
			Object activityInstance) throws RTXException {
		Object user = null;
		try {
			Object notification = BeanHelper.newInstance(ms
					.getEntityClass("Notification"),
					this.bpManager);
			setAttributeValue(notification,
					"notificationMessage",
					message);
			this.connect(notification, activityInstance,
					"notification2ActivityInstance", true);
			executionCtx.hbSession.save(notification);
			// Session.load needs the identifier in the mapped type, so the string oid is converted
			// to the Java type of the userOID attribute, for example a Long.
			Object typedValue = ConvertUtils.convert(userOid, ms
					.getAttributeJavaType("userOID"));
			user = executionCtx.hbSession.load(ms
					.getEntityClass("User"),
					(Serializable) typedValue);
			this.connect(user, notification,
					"user2Notifications", true);
			executionCtx.hbSession.update(user);
			executionCtx.hbSession.update(notification);
		} catch (Exception e) {
			// Errors are logged rather than rethrown, so one failing user does not stop the loop
			// in notifyUsers.
			log.error(new StringBuffer(
					"Unable to perform user web notification for '").append(
					userOid).append("'").toString(), e);
		}
	}

	private void performMailNotification(String userOid, String subject,
			String body) throws RTXException {
	    // When an emulator is present, mail delivery is skipped entirely.
	    if (this.bpManager.getEmulator() != null)
	        return;
		Object user = null;
		try {
			Object typedValue = ConvertUtils.convert(userOid, ms
					.getAttributeJavaType("userOID"));
			user = executionCtx.hbSession.load(ms
					.getEntityClass("User"),
					(Serializable) typedValue);
			String mailAddress = BeanHelper.asString(getAttributeValue(user,
					"email"));
			// Users with a blank or missing email address are skipped without logging.
			if (StringUtils.isBlank(mailAddress))
				return;
			SMTPServer smtpServer = this.bpManager.getSMTPServer();
			// A missing SMTP server is logged as an error and the mail is skipped, once for each
			// user.
			if (smtpServer == null) {
				log
						.error("Unable to perform user mail notification , the SMTP server is unspecified");
				return;
			}
			SMTPServer.MailMessage mailMessage = smtpServer.createNewMailMessage();
			mailMessage.addTo(mailAddress);
			// The resolved notification message becomes the subject and the resolved template the
			// body.
			mailMessage.setSubject(subject).setBody(body,
					new HashMap());
			mailMessage.send();
		} catch (Exception e) {
			log.error(new StringBuffer(
					"Unable to perform user mail notification for '").append(
					userOid).append("'").toString(), e);
		}
	}

}
