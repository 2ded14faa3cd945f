/*
 * Carries out one step of a business process run. A subclass names a lock and fills the operation
 * lists in computeOperations; execute then runs the schedule, notification and service-activity
 * operations in that order and collects the transitions they return. Locks are held only while the
 * plan is computed, and they are released before any operation runs. When transitions come back,
 * the controller turns each one into a new command, and all of them are wrapped in a
 * CompositeProcessCommand that also carries the user activities, process instance oids and signals
 * gathered so far. Each command runs once; the executed flag rejects a second call.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.core.operations.NotificationOperation;
import com.cyderex.units.bpm.core.operations.ScheduleOperation;
import com.cyderex.units.bpm.core.operations.ServiceActivityOperation;
import com.cyderex.units.bpm.model.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Session;

public abstract class ProcessCommand {

	private static final Log log = LogFactory.getLog(ProcessCommand.class);
	
	BPManager bpManager;

	/**
	 * Filled by computeOperations and walked by executeOperations in order. Unlike the sets below,
	 * these lists keep duplicates.
	 */
	List serviceActivities;
	List notifications;
	List scheduleOperations;
	/**
	 * These are insertion-ordered sets, so duplicates collapse by equals and the order of first
	 * registration is kept. Composites merge these three sets up from their children.
	 */
	Set processSignals;
	Set userActivities;
	Set processInstanceOids;
	
	/**
	 * Names of the locks obtained through addLock. Because this is a HashSet, a name added twice
	 * is recorded and released once.
	 */
	Set lockNames;

	/**
	 * Set in execute's finally block, so a run that throws still counts as executed and cannot be
	 * retried on the same object.
	 */
	boolean executed = false;

	ProcessCommand(BPManager bpManager) {
		this.bpManager = bpManager;
		this.serviceActivities = new ArrayList();
		this.notifications = new ArrayList();
		this.scheduleOperations = new ArrayList();
		this.processSignals = new LinkedHashSet();
		this.userActivities = new LinkedHashSet();
		this.processInstanceOids = new LinkedHashSet();
		this.lockNames = new HashSet();
	}

	/**
	 * Blank or null names are skipped. The name is recorded only after obtainLock returns, so an
	 * obtain that throws leaves nothing behind to release.
	 */
	public final void addLock(String lockName) throws RTXException {
		if (!StringUtils.isBlank(lockName)) {
			bpManager.getLockHandler().obtainLock(lockName, true);
			lockNames.add(lockName);
		}
	}

	public void addServiceActivityOperation(Activity activityModel, Object activityInstance) {
		this.serviceActivities.add(new ServiceActivityOperation(activityModel, activityInstance));
	}

	public void addNotificationOperation(NotificationOperation op) {
		if (op != null) {
			this.notifications.add(op);
		}
	}

	/**
	 * A null list is ignored. Each element is cast to ScheduleOperation, so an element of another
	 * type throws ClassCastException part way, and the elements before it stay added.
	 */
	public void addScheduleOperations(List scheduleOps) {
		if (scheduleOps != null) {
			for (Iterator it = scheduleOps.iterator(); it.hasNext();) {
				scheduleOperations.add((ScheduleOperation) it.next());
			}
		}
	}

	public void addProcessSignal(ProcessSignal signal) {
		this.processSignals.add(signal);
	}
	
	public void registerProcessInstanceOid(Object processInstanceOid) {
		this.processInstanceOids.add(processInstanceOid);
	}

	public void registerUserActivity(Activity activityModel, Object activityInstance) {
		this.userActivities.add(new Pair(activityModel, activityInstance));
	}

	/**
	 * Returns the live set, not a copy. CompositeProcessCommand calls addAll on these sets to
	 * merge them.
	 */
	public Set getProcessInstanceOids() {
		return processInstanceOids;
	}
	
	public Set getUserActivities() {
		return userActivities;
	}
	
	public Set getProcessSignals() {
		return processSignals;
	}
	
	/**
	 * Runs lock, plan, unlock, run operations, then wrap follow-on commands. For example, if the
	 * operations return two transitions, the controller builds two fresh commands that can still
	 * execute, so the returned composite queues both. With no transitions the command returns
	 * itself.
	 */
	public ProcessCommand execute(Map localContext, Map sessionContext, ProcessController controller) throws RTXException {
		if (executed) {
			throw new UnsupportedOperationException("The process command has already been executed");
		} 
		try {
			// the command has to be locked when computing the execution plan
			addLock(getLockName());
			try {
				computeOperations();
			} catch (Throwable e) {
				// it's important to release the locks in case of errors
				for (Iterator it = this.lockNames.iterator(); it.hasNext();) {
					bpManager.getLockHandler().releaseLock((String) it.next());
				}
				throw e;
			}
			// On success the same set is released, so executeOperations runs without holding any
			// of these locks. lockNames is not cleared.
			for (Iterator it = this.lockNames.iterator(); it.hasNext();) {
				bpManager.getLockHandler().releaseLock((String) it.next());
			}
			
			log.debug("Computes process next step transitions");
			List transitions = executeOperations(localContext, sessionContext, controller);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer("Computed transitions: ").append(transitions.size()).toString());
				for (Iterator it = transitions.iterator(); it.hasNext(); ) {
					log.debug(new StringBuffer("Next transition: ").append(it.next()).toString());
				}
			}
			if (!transitions.isEmpty()) {
				CompositeProcessCommand compositeCommand = new CompositeProcessCommand(bpManager);
				for (Iterator it = transitions.iterator(); it.hasNext();) {
					ProcessTransition transition = (ProcessTransition) it.next();
					compositeCommand.add(controller.createProcessCommand(transition, localContext, sessionContext));
				}
				// These are copied explicitly because add() merges only what the children carry,
				// not this command's own.
				compositeCommand.userActivities.addAll(getUserActivities());
				compositeCommand.processInstanceOids.addAll(getProcessInstanceOids());
				compositeCommand.processSignals.addAll(getProcessSignals());
				return compositeCommand;
			}
			return this;
		} finally {
			executed = true;
		}
	}

	public abstract String getLockName() throws RTXException;

	/**
	 * Opens its own TXSession and looks up the process instance that owns the given activity
	 * instance. It builds the name from that instance's oid, so oid 42 gives PROCESS_42. The
	 * session is disposed in finally whether or not the query succeeds.
	 */
	protected String getProcessLockName(Object activityInstanceOid, Map localContext) throws RTXException {
		TXSession tx = null;
		try {
			tx = TXSession.createNew(bpManager.getHibernateService(), localContext);
			Session hs = tx.session;
	
			BPHelper helper = new BPHelper(bpManager);
			Object processInstance = bpManager.getProcessInstanceByActivityInstanceOidQuery(hs,
					helper.getTypedValue(activityInstanceOid, "activityInstanceOid")).uniqueResult();
			Object processInstanceOid = helper.getAttributeValue(processInstance, "processInstanceOid");
			return "PROCESS_"+processInstanceOid;
		} finally {
			if (tx != null) {
				tx.dispose(localContext);
			}
		}
	}
	
	/**
	 * Subclass hook that execute calls while the command's lock is held. It fills the operation
	 * lists and may add further locks through addLock.
	 */
	public abstract void computeOperations() throws RTXException;

	/**
	 * Runs every schedule operation, then every notification, then every service activity, and
	 * keeps only the non-null transitions, so the returned list follows that order. An exception
	 * from any operation stops the remaining ones and propagates.
	 */
	private List executeOperations(
			Map localContext, 
			Map sessionContext, 
			IProcessController controller) throws RTXException {
		List transitions = new ArrayList();
		for (Iterator it = scheduleOperations.iterator(); it.hasNext();) {
			ScheduleOperation op = (ScheduleOperation) it.next();
			ProcessTransition newTransition = op.execute(localContext, sessionContext, bpManager);
			if (newTransition != null) {
				transitions.add(newTransition);
			}
		}
		for (Iterator it = notifications.iterator(); it.hasNext();) {
			NotificationOperation op = (NotificationOperation) it.next();
			ProcessTransition newTransition = op.execute(localContext, sessionContext, bpManager);
			if (newTransition != null) {
				transitions.add(newTransition);
			}
		}
		for (Iterator it = serviceActivities.iterator(); it.hasNext();) {
			ServiceActivityOperation op = (ServiceActivityOperation) it.next();
			ProcessTransition newTransition = op.execute(localContext, sessionContext, bpManager);
			if (newTransition != null) {
				transitions.add(newTransition);
			}
		}
		return transitions;
	}

	public boolean canExecute() {
		return !executed;
	}

	/**
	 * Container for follow-on commands. Its lock name is null and its computeOperations does
	 * nothing; its own execute never takes a lock.
	 */
	private class CompositeProcessCommand extends ProcessCommand {

		private List commands;

		CompositeProcessCommand(BPManager bpManager) {
			super(bpManager);
			this.commands = new ArrayList();
		}

		/**
		 * Children that have already run are not queued, but their user activities, instance
		 * oids and signals are still merged. Null is ignored.
		 */
		public void add(ProcessCommand command) {
			if (command != null) {
				if (command.canExecute()) {
					commands.add(command);
				}
				userActivities.addAll(command.getUserActivities());
				processInstanceOids.addAll(command.getProcessInstanceOids());
				processSignals.addAll(command.getProcessSignals());
			}
		}

		/**
		 * Executes each queued child in order and adds each result to a fresh composite. A child
		 * that returned itself is already executed, so it contributes only its sets. A child that
		 * returned a new composite is queued for the next round. With no children, the composite
		 * returns itself.
		 */
		public ProcessCommand execute(
				Map context,
				Map sessionContext,
				ProcessController controller) throws RTXException {
			if (executed) {
				throw new UnsupportedOperationException("The process command has already been executed");
			} else {
				try {
					if (!commands.isEmpty()) {
						CompositeProcessCommand compositeCommand = new CompositeProcessCommand(bpManager);						
						for (Iterator it = commands.iterator(); it.hasNext();) {
							ProcessCommand processCommand = (ProcessCommand) it.next();
							compositeCommand.add(processCommand.execute(context, sessionContext, controller));
						}
						compositeCommand.userActivities.addAll(this.userActivities);
						compositeCommand.processInstanceOids.addAll(this.processInstanceOids);
						compositeCommand.processSignals.addAll(this.processSignals);
						return compositeCommand;
					}
					return this;
				} finally {
					executed = true;
				}
			}
		}
		
		public String getLockName() throws RTXException {
			return null;
		}

		public void computeOperations() throws RTXException {
		}
		
	}

}
