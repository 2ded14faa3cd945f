package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.units.bpm.Constants;
import com.cyderex.units.bpm.core.BPHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Provides deletion methods for Process and ProcessInstance entities, adding
 * the BPM cascade delete roles to the registered ones.
 */
public class ProcessObjectsDisposer extends BPHelper {

	private final ExecutionContext executionCtx;

	private final int inClauseMaxCardinality;
	private final PersistentEntityHelper genericDisposer;

	protected ProcessObjectsDisposer(ExecutionContext executionCtx)
			throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
		String dbId = ms.getDatabaseId("Process");
		// A missing or non-numeric property yields -1.
		this.inClauseMaxCardinality = NumberUtils
				.toInt(HibernateService.get(dbId, service).getConfigProperty(
						"cyderex.inClauseMaxCardinality"), -1);
		this.genericDisposer = new PersistentEntityHelper(service);
	}

	/**
	 * Deletes the processes with the specified oids and their cascade related
	 * objects, also following the process cascade delete roles, through a
	 * {@link HQLPersistentEntityHelper} limited to the configured in clause
	 * cardinality.
	 * 
	 * @param processOids
	 * @throws RTXException
	 */
	public void deleteProcessesByOids(Collection processOids)
			throws RTXException {
		HQLPersistentEntityHelper helper = new HQLPersistentEntityHelper(
				service) {
			// A role cascades when it is in the BPM process set or the base helper already treats
			// it as cascading. The four helpers in this class differ only in the role set and the
			// entity.
			public boolean isCascadeDeleteRole(String roleId) {
				if (!Constants.PROCESS_CASCADE_DELETE_ROLES.contains(roleId))
					if (!super.isCascadeDeleteRole(roleId))
						return false;
				return true;
			}
		};
		// Batch deletes split their oid lists according to the configured in clause cardinality.
		helper.setMaxInCardinality(this.inClauseMaxCardinality);
		helper.deleteObjects("Process", new ArrayList(
				processOids), executionCtx.hbSession, executionCtx.localCtx);
	}

	/**
	 * Deletes the process instances with the specified oids and their cascade
	 * related objects, also following the process instance cascade delete
	 * roles, through a {@link HQLPersistentEntityHelper} limited to the
	 * configured in clause cardinality.
	 * 
	 * @param processInstanceOids
	 * @throws RTXException
	 */
	public void deleteProcessInstancesByOids(Collection processInstanceOids)
			throws RTXException {
		HQLPersistentEntityHelper helper = new HQLPersistentEntityHelper(
				service) {
			public boolean isCascadeDeleteRole(String roleId) {
				// The same rule applies as for processes, but with the process instance role set.
				if (!Constants.PROCESS_INSTANCE_CASCADE_DELETE_ROLES
						.contains(roleId))
					if (!super.isCascadeDeleteRole(roleId))
						return false;
				return true;
			}
		};
		helper.setMaxInCardinality(this.inClauseMaxCardinality);
		helper.deleteObjects("ProcessInstance", new ArrayList(
				processInstanceOids), executionCtx.hbSession,
				executionCtx.localCtx);
	}

	/**
	 * Deletes a process and its cascade related objects, also following the
	 * process cascade delete roles.
	 * 
	 * @param process
	 * @throws RTXException
	 * 
	 * @see #deleteProcessesByOids(Collection)
	 */
	public void deleteProcess(Object process) throws RTXException {
		// Single-object deletes use a plain PersistentEntityHelper, so the in clause cardinality
		// is never set here.
		new PersistentEntityHelper(service) {
			public boolean isCascadeDeleteRole(String roleId) {
				if (!Constants.PROCESS_CASCADE_DELETE_ROLES.contains(roleId))
					if (!super.isCascadeDeleteRole(roleId))
						return false;
				return true;
			}
		}.deleteObject("Process", process,
				executionCtx.hbSession, executionCtx.localCtx);
	}

	/**
	 * Deletes a process instance and its cascade related objects, also
	 * following the process instance cascade delete roles.
	 * 
	 * @param processInstance
	 * @throws RTXException
	 * 
	 * @see #deleteProcessInstancesByOids(Collection)
	 */
	public void deleteProcessInstance(Object processInstance)
			throws RTXException {
		new PersistentEntityHelper(service) {
			public boolean isCascadeDeleteRole(String roleId) {
				if (!Constants.PROCESS_INSTANCE_CASCADE_DELETE_ROLES
						.contains(roleId))
					if (!super.isCascadeDeleteRole(roleId))
						return false;
				return true;
			}
		}.deleteObject("ProcessInstance", processInstance,
				executionCtx.hbSession, executionCtx.localCtx);
	}

	/**
	 * Delegates to a {@link PersistentEntityHelper#deleteObject} method.
	 * 
	 * @param entityId
	 * @param object
	 * @throws RTXException
	 */
	public void deleteObject(String entityId, Object object)
			throws RTXException {
		// The shared helper has no override, so only the registered cascade roles are followed,
		// not the BPM ones.
		this.genericDisposer.deleteObject(entityId, object,
				executionCtx.hbSession, executionCtx.localCtx);
	}

}
