/*
 * Deletes instances of a configured root entity, either by loading them through a query and
 * deleting them one by one, or, when the FetchMode text is HQL, by passing key values to a bulk
 * HQL helper. The constructor reads the descriptor once: the entity, the fetch mode, the
 * pipe-separated cascade-delete roles and an optional Query, which becomes a DataProvider.
 * inTransaction makes sure the operation context holds a database transaction and a file
 * transaction. execute then reuses that transaction's session, or opens its own and passes a flag
 * to the finishing calls saying whether the session is its own. Failures are logged and reported
 * through an "error" result code instead of being thrown.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.QueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class DeleteUnitService extends AbstractDBService implements
		RTXOperationUnitService, RTXTransactionAware {

	protected HibernateService hbService;

	protected DataProvider dataProvider;

	protected String rootEntityId;

	/**
	 * Role ids from CascadeDeleteRoles, which both anonymous helpers treat as cascading in
	 * addition to their own defaults.
	 */
	protected Set cascadeDeleteRoles;

	/**
	 * The FetchMode element: its text chooses HQL or entity deletion, and its keyCondition
	 * attribute is the prefix of the context keys that getKeyValues reads.
	 */
	protected Element fetchMode;

	/**
	 * Default constructor
	 * 
	 * @param id
	 * @param mgr
	 * @param descr
	 * @throws RTXException
	 */
	public DeleteUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// load the root entity
		this.rootEntityId = DescriptorHelper.getChildValue(descr, "Entity",
				false, this);
		this.hbService = HibernateService.get(getManager().getModelService()
				.getDatabaseId(rootEntityId), this);
		fetchMode = DescriptorHelper.getChild(descr, "FetchMode", true, this);
		// read the roles to use for cascade delete
		String[] cdRoles = StringUtils.split(DescriptorHelper.getChildValue(
				descr, "CascadeDeleteRoles", false, this), "|");
		// An absent or blank value splits to null or to an empty array, and both give the shared
		// empty set; "a|b" gives {a, b}.
		cascadeDeleteRoles = ArrayUtils.isEmpty(cdRoles) ? SetUtils.EMPTY_SET
				: new HashSet(Arrays.asList(cdRoles));
		// custom delete query
		Element queryElement = DescriptorHelper.getChild(descr, "Query", false,
				this);
		// Without a Query, the HQL path reads its key values from the operation context instead.
		if (queryElement != null) {
			this.dataProvider = new DataProvider(queryElement, this);
		}
	}

	/**
	 * @see RTXTransactionAware#inTransaction(Map, Map)
	 */
	public void inTransaction(Map operationContext, Map sessionContext)
			throws RTXException {
		DBTransaction tr = locateDBTransaction(hbService, operationContext);
		if (tr == null) {
			// Storing the transaction here lets execute find its session through
			// locateTransactionSession.
			createAndStoreDBTransaction(hbService, operationContext);
		}
		FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
		if (ft == null) {
			BLOBHelper.createAndStoreFileTransaction(operationContext,
					getManager());
		}
	}

	/**
	 * @see RTXOperationUnitService#execute(Map, Map)
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		// When the query's empty policy applies, no session is touched and a bean with its default
		// result is returned.
		if (this.dataProvider == null
				|| !dataProvider.isEmptyPolicyApplicable(operationContext,
						sessionContext)) {
			boolean inTransaction = false;
			Session hbSession = null;
			try {
				hbSession = locateTransactionSession(hbService,
						operationContext);
				// A session found in the context belongs to an outer transaction, so each
				// finishing call below receives !inTransaction to say whether this method owns the
				// session.
				if (hbSession != null) {
					inTransaction = true;
				} else {
					hbSession = openSession(hbService, operationContext,
							sessionContext);
				}

				if ("HQL".equals(fetchMode.getText())) {
					performDeleteUsingHQL(hbSession, operationContext,
							sessionContext);
				} else {
					performDeleteUsingEntities(hbSession, operationContext,
							sessionContext);
				}

				flushAndClear(hbSession, !inTransaction);
				commit(hbSession, !inTransaction);
			} catch (Throwable e) {
				rollback(hbSession, !inTransaction);
				logError("Unable to execute the delete unit service", e);
				// The exception is not rethrown, so callers learn of the failure only through this
				// result code.
				bean.setResultCode("error");
			} finally {
				close(hbSession, !inTransaction);
			}
		}
		return bean;
	}

	/**
	 * @param hbSession
	 * @param sessionContext
	 * @param operationContext
	 * @throws Throwable
	 */
	private void performDeleteUsingEntities(final Session hbSession,
			Map operationContext, Map sessionContext) throws Throwable {

		List queryResult = dataProvider.list(hbSession, operationContext,
				sessionContext);

		logOIDs("", queryResult, rootEntityId, operationContext, this);

		// An empty result skips creating the helper and deletes nothing.
		if (queryResult.size() > 0) {

			PersistentEntityHelper persistentEntityHelper = new PersistentEntityHelper(
					this) {

				// A role cascades if it is listed in CascadeDeleteRoles or if the base helper
				// already cascades it.
				public boolean isCascadeDeleteRole(String roleId) {
					if (cascadeDeleteRoles.contains(roleId)
							|| super.isCascadeDeleteRole(roleId)) {
						return true;
					} else {
						return false;
					}
				}
			};

			persistentEntityHelper.deleteObjects(rootEntityId, queryResult,
					hbSession, operationContext);
		}
	}

	/**
	 * @param hbSession
	 * @param sessionContext
	 * @param operationContext
	 * @throws Throwable
	 */
	private void performDeleteUsingHQL(final Session hbSession,
			Map operationContext, Map sessionContext) throws Throwable {

		List keyValues = null;

		if (dataProvider != null) {
			// Rows returned by the configured query are used directly as the key values to delete.
			keyValues = QueryHelper.list(dataProvider.getQuery(hbSession,
					operationContext, sessionContext), -1);
		} else {
			keyValues = getKeyValues(operationContext);
		}

		if (keyValues == null || keyValues.isEmpty()) {
			logDebug("No objects to delete found");
		} else {
			HQLPersistentEntityHelper entityHelper = new HQLPersistentEntityHelper(
					this) {
				public boolean isCascadeDeleteRole(String roleId) {
					if (cascadeDeleteRoles.contains(roleId)
							|| super.isCascadeDeleteRole(roleId)) {
						return true;
					} else {
						return false;
					}
				}
			};

			// A missing or non-numeric cyderex.inClauseMaxCardinality property becomes -1 through
			// NumberUtils.toInt.
			entityHelper
					.setMaxInCardinality(NumberUtils.toInt(hbService
							.getConfigProperty("cyderex.inClauseMaxCardinality"), -1));
			entityHelper.deleteObjects(rootEntityId, keyValues, hbSession,
					operationContext);
		}
	}

	/**
	 * @param operationContext
	 * @return
	 * @throws RTXException
	 */
	private List getKeyValues(Map operationContext) throws RTXException {
		// With keyCondition "k" and key attributes id and ver, values come from the context
		// entries "k.id" and "k.ver".
		String keyCondition = fetchMode.valueOf("@keyCondition");
		List keyAttributes = getManager().getModelService()
				.getKeyAttributeIds(rootEntityId);
		List temp = new ArrayList();
		Iterator attributeIterator = keyAttributes.iterator();
		while (attributeIterator.hasNext()) {
			Object[] values = BeanHelper.asObjectArray(operationContext
					.get(new StringBuffer(String.valueOf(keyCondition)).append(".").append(
							attributeIterator.next()).toString()));
			// If any key attribute has no values, null is returned and nothing is deleted.
			if (ArrayUtils.isEmpty(values)) {
				return null;
			} else {
				temp.add(values);
			}
		}
		// Columns of different lengths cannot be paired into keys, so null is returned.
		int length = BeanHelper.asObjectArray(temp.get(0)).length;
		for (int index = 1; index < temp.size(); index++) {
			if (BeanHelper.asObjectArray(temp.get(index)).length != length) {
				return null;
			}
		}
		List keyValues = new ArrayList();
		// Transposes the columns into one Object[] per object: id {1,2} and ver {5,6} give the
		// rows {1,5} and {2,6}.
		for (int index = 0; index < length; index++) {
			List row = new ArrayList();
			for (int valueIndex = 0; valueIndex < temp.size(); valueIndex++) {
				row.add(BeanHelper.asObjectArray(temp.get(valueIndex))[index]);
			}
			keyValues.add(row.toArray());
		}
		return keyValues;
	}

	/**
	 * @see RTXService#dispose()
	 */
	public void dispose() {
	}

}
