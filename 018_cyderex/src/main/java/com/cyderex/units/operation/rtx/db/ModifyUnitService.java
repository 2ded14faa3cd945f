/*
 * Updates a configured set of attributes and single-valued roles on instances of an entity, and
 * returns the key values of each object it touches. The constructor turns ModifiedAttributes and
 * ModifiedRoles into PersistentProperty objects and records which operation-context keys carry
 * input, so bulk mode can split array inputs into one context per object. execute reuses the
 * session of the transaction set up by inTransaction, or opens its own. It routes each
 * modification through executeModify to the entity-based or the HQL-based path, lets any LOB
 * persisters registered along the way finish their writes, and copies the collected keys into the
 * result bean as "<attribute>Array" properties. Errors are logged and turned into a failed bean
 * instead of being thrown.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.PersistentProperty;
import com.cyderex.rtx.db.QueryHelper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class ModifyUnitService extends AbstractDBService implements RTXOperationUnitService, RTXTransactionAware {

	protected HibernateService hbService;

	protected DataProvider dataProvider;

	protected String entityId;

	/**
	 * Set when BulkUpdate reads "true"; array inputs are then split into one modify call per
	 * index.
	 */
	protected boolean bulk;

	/**
	 * Key attribute ids of the entity, in the order used by key rows and output entries.
	 */
	protected List keyAttributeIds;

	/**
	 * Non-derived attributes and roles with maxCard "1", in descriptor order; both helpers receive
	 * them for every modification.
	 */
	protected PersistentProperty[] properties;

	/**
	 * Operation-context keys that carry input; executeBulkModify reads only these keys.
	 */
	protected Set parameters;
	
	protected boolean useHQL;
	
	/**
	 * Prefix of the context keys that hold key values when no Query is configured.
	 */
	protected String keyCondition;

	/**
	 * Default constructor
	 * 
	 * @param id
	 * @param mgr
	 * @param descr
	 * @throws RTXException
	 */
	public ModifyUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		ModelService ms = mgr.getModelService();
		this.bulk = "true".equals(descr.valueOf("BulkUpdate"));
		this.entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		this.hbService = HibernateService.get(ms.getDatabaseId(entityId), this);
		this.keyAttributeIds = getManager().getModelService().getKeyAttributeIds(entityId);
		Element fetchMode = DescriptorHelper.getChild(descr, "FetchMode", true, this);
		this.useHQL = "HQL".equals(fetchMode.getText());
		this.keyCondition = fetchMode.attributeValue("keyCondition", null);
		
		this.parameters = new HashSet();
		List temp = new ArrayList();
		String[] modifiedAttributes = StringUtils.split(DescriptorHelper.getChildValue(descr, "ModifiedAttributes",
				true, this), "|");
		for (int i = 0; i < modifiedAttributes.length; i++) {
			// Derived attributes are skipped, so they are neither modified nor expected as input.
			if (!"true".equals(ms.getAttributeProperty(modifiedAttributes[i], "derived"))) {
				PersistentProperty.AttributeProperty attrProp = PersistentProperty.createAttributeProperty(
						modifiedAttributes[i], this);
				temp.add(attrProp);
				// An input key is "<unit id>.<attribute id>", for example "u1.title"; a BLOB
				// attribute also takes "u1.title_name".
				this.parameters.add(new StringBuffer(String.valueOf(getId())).append('.').append(attrProp.id).toString());
				if (attrProp.blob) {
					this.parameters.add(new StringBuffer(String.valueOf(getId())).append('.').append(attrProp.id).append(
							"_name").toString());	
				}
			}
		}
		String[] modifiedRoles = StringUtils.split(DescriptorHelper.getChildValue(descr, "ModifiedRoles", true, this),
				"|");
		for (int i = 0; i < modifiedRoles.length; i++) {
			// Only roles whose maxCard is "1" become properties, and their inputs are "<unit
			// id>.<role id>.<target key attribute id>".
			if ("1".equals(ms.getRoleProperty(modifiedRoles[i], "maxCard"))) {
				PersistentProperty.RoleProperty roleProp = PersistentProperty.createRoleProperty(modifiedRoles[i], this);
				Iterator iter = roleProp.getTargetKeyProperties().iterator();
				while (iter.hasNext()) {
					this.parameters.add(new StringBuffer(String.valueOf(getId())).append('.').append(roleProp.id).append('.').append(
							((PersistentProperty.AttributeProperty) iter.next()).id).toString());
				}
				temp.add(roleProp);
			}
		}
		this.properties = (PersistentProperty[]) temp.toArray(new PersistentProperty[0]);

		Element queryElem = DescriptorHelper.getChild(descr, "Query", false, this);
		if (queryElem != null) {
			this.dataProvider = new DataProvider(queryElem, this);
			// Query parameters count as inputs too, so bulk mode splits them per object as well.
			this.parameters.addAll(this.dataProvider.getParameters());
		} else if (useHQL && keyCondition != null) {
			Iterator iterator = keyAttributeIds.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
                 this.parameters.add(new StringBuffer(keyCondition).append(".").append(next).toString());
            }
        }
	}

	/**
	 * @see RTXTransactionAware#inTransaction(Map, Map)
	 */
	public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
		DBTransaction tr = locateDBTransaction(hbService, operationContext);
		if (tr == null) {
			createAndStoreDBTransaction(hbService, operationContext);
		}
		FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
		if (ft == null) {
			BLOBHelper.createAndStoreFileTransaction(operationContext,
					getManager());
		}
	}
	
	/**
	 * @see RTXOperationUnitService#execute(java.util.Map, java.util.Map)
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		boolean inTransaction = false;
		Session hbSession = null;
		// Collects the LOB persisters registered during modification; each one gets
		// postUpdateField after all modifications, and its streams are closed in finally whatever
		// the outcome.
		Set lobPersisterSet = new HashSet();
		try {
			hbSession = locateTransactionSession(hbService, operationContext);
			if (hbSession != null) {
				inTransaction = true;
			} else {
				hbSession = openSession(hbService, operationContext,
						sessionContext);
			}
			// The MultiValueMap keeps every key value per attribute id, one entry for each
			// modified object.
			MultiValueMap outputMap = new MultiValueMap();
			if (this.bulk) {
				executeBulkModify(hbSession, operationContext, sessionContext,
						outputMap, lobPersisterSet);
			} else {
				executeModify(hbSession, operationContext, sessionContext,
						outputMap, lobPersisterSet);
			}
			for (Iterator persisterIterator = lobPersisterSet.iterator(); persisterIterator
					.hasNext();) {
				RTXLobPersister lobPersister = (RTXLobPersister) persisterIterator
						.next();
				// Runs after every object is modified and before flush and commit, in the same
				// session.
				lobPersister.postUpdateField(hbSession, this);
			}
			flushAndClear(hbSession, !inTransaction);
			ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
			for (Iterator outputIterator = outputMap.keySet().iterator(); outputIterator.hasNext();) {
				String attrId = (String) outputIterator.next();
				// A key attribute "id" with the values 3 and 7 becomes the bean property "idArray"
				// = {"3","7"}.
				BeanHelper.setBeanProperty(bean, new StringBuffer(String.valueOf(attrId)).append("Array").toString(), outputMap.getCollection(attrId).toArray(), this);
            }
			commit(hbSession, !inTransaction);
			return bean;
		} catch (Throwable e) {
			rollback(hbSession, !inTransaction);
			logError("Could not execute service", e);
			// The failed bean carries no key arrays, and the rollback above discards any partial
			// changes.
			return new ExtendedOperationUnitBean(false);
		} finally {
			close(hbSession, !inTransaction);
			for (Iterator lobIterator = lobPersisterSet.iterator(); lobIterator
					.hasNext();) {
				RTXLobPersister lobPersister = (RTXLobPersister) lobIterator
						.next();
				lobPersister.closeStreams();
			}
		}
	}

	/**
	 * @param hbSession
	 * @param operationContext
	 * @param sessionContext
	 * @param outputMap
	 * @param lobPersisterSet
	 * @throws RTXException
	 */
	protected void executeBulkModify(Session hbSession, Map operationContext,
			Map sessionContext, MultiValueMap outputMap, Set lobPersisterSet)
			throws RTXException {
		// Counts the objects to modify: a null, scalar or one-element value counts as 1, and a
		// longer array sets the count. Two arrays longer than one with different lengths throw;
		// for example, lengths 1, 3, 3 give 3, while 3 then 2 throws. Empty arrays are ignored, so
		// if every input is an empty array the count stays 0 and nothing is modified.
		int objectCount = 0;
		for (Iterator p = parameters.iterator(); p.hasNext();) {
			String parameter = (String) p.next();
			Object value = operationContext.get(parameter);
			if (value != null && value.getClass().isArray()) {
				int length = Array.getLength(value);
				if (length == 1) {
					objectCount = Math.max(objectCount, 1);
				} else if (length == 0 || objectCount > 1) {
					if (length != 0 && length != objectCount) {
						throw new RTXException("Lengths of input arrays differ");
					}
				} else {
					objectCount = length;
				}
			} else {
				if (objectCount == 0) {
					objectCount = 1;
				}
			}
		}
		// Each pass builds a fresh context holding only the parameters. An array longer than one
		// gives its element at the index, a one-element array repeats its only element, an empty
		// array is left out, and any other value, null included, is copied as it is.
		for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
			Map oContext = new HashMap();
			for (Iterator p = parameters.iterator(); p.hasNext();) {
				String parameter = (String) p.next();
				Object value = operationContext.get(parameter);
				if (value != null && value.getClass().isArray()) {
					int length = Array.getLength(value);
					if (length > 1) {
						oContext.put(parameter, Array.get(value, objectIndex));
					} else if (length == 1) {
						oContext.put(parameter, Array.get(value, 0));
					}
				} else {
					oContext.put(parameter, value);
				}
			}
			executeModify(hbSession, oContext, sessionContext, outputMap,
					lobPersisterSet);
		}
	}

	/**
	 * @param hbSession
	 * @param operationContext
	 * @param sessionContext
	 * @param outputMap
	 * @param lobPersisterSet
	 * @throws RTXException
	 */
	protected void executeModify(Session hbSession, Map operationContext,
			Map sessionContext, MultiValueMap outputMap, Set lobPersisterSet)
			throws RTXException {
		if (useHQL) {
			performModifyUsingHQL(hbSession, operationContext, sessionContext, outputMap, lobPersisterSet);	
		} else {
			performModifyUsingEntities(hbSession, operationContext, sessionContext, outputMap, lobPersisterSet);	
		}		
	}

	/**
	 * @param hbSession
	 * @param operationContext
	 * @param sessionContext
	 * @param outputMap
	 * @param lobPersisterSet
	 * @throws RTXException
	 */
	private void performModifyUsingEntities(Session hbSession,
			Map operationContext, Map sessionContext, MultiValueMap outputMap,
			final Set lobPersisterSet) throws RTXException {
		// Each entity returned by the Query is modified, and its key values are collected as
		// strings.
		List entityBeans = dataProvider.list(hbSession,
						operationContext, sessionContext);
		
		PersistentEntityHelper entityHelper = 
			new PersistentEntityHelper(this) {
			// Adds each LOB persister to the set that execute finishes and closes.
			protected void registerLobPersister(RTXLobPersister lobPersister) {
				lobPersisterSet.add(lobPersister);
			}
		};
		ModelService modelService = getManager().getModelService();
		for (Iterator i = entityBeans.iterator(); i.hasNext();) {
			Object entityBean = i.next();
			entityHelper.modify(entityId, entityBean, properties,
					operationContext, hbSession);
			for (int k = 0; k < keyAttributeIds.size(); k++) {
				String attrId = (String) keyAttributeIds.get(k);
				// Key values are read from the bean through the field name mapped to each key
				// attribute.
				String fieldName = modelService.getAttributeFieldName(attrId);
				outputMap.put(attrId, BeanHelper.asString(BeanHelper
						.getBeanProperty(entityBean, fieldName, this)));
			}
		}
	}

	/**
	 * @param hbSession
	 * @param operationContext
	 * @param sessionContext
	 * @param outputMap
	 * @param lobPersisterSet
	 * @throws RTXException
	 */
	private void performModifyUsingHQL(Session hbSession,
			Map operationContext, Map sessionContext, Map outputMap,
			Set lobPersisterSet) throws RTXException {
		List keyValues = null;
		
		if (dataProvider != null) {
			keyValues = QueryHelper.list(dataProvider.getQuery(hbSession,
					operationContext, sessionContext), -1);
		} else {
			keyValues = getKeyValues(operationContext);
		}
		
		// When nothing is found, the method returns without adding output, so this object
		// contributes no key values.
		if (keyValues == null || keyValues.isEmpty()) {
			logDebug("No objects to modify found");
			return;
		} else {
			HQLPersistentEntityHelper entityHelper =
				new HQLPersistentEntityHelper(this); 
			entityHelper.setMaxInCardinality(NumberUtils.toInt(hbService
					.getConfigProperty("cyderex.inClauseMaxCardinality"), -1));
			entityHelper.modifyObjects(entityId, keyValues, 
					properties, operationContext, hbSession);

			// Each key row is turned into strings, and its k-th value is stored under the k-th key
			// attribute id.
			for (Iterator iterator = keyValues.iterator(); iterator.hasNext();) {
				Object nextKeyValue = iterator.next();
				String[] values = BeanHelper.asStringArray(nextKeyValue);
				for (int k = 0; k < keyAttributeIds.size(); k++) {
					String attrId = (String) keyAttributeIds.get(k);
					outputMap.put(attrId, values[k]);
				}
			}
		}
	}

	/**
	 * @param operationContext
	 * @return
	 * @throws RTXException
	 */
	private List getKeyValues(Map operationContext) throws RTXException {
		List temp = new ArrayList();
		ModelService ms = getManager().getModelService();
		Iterator attributeIterator = keyAttributeIds.iterator();
		while (attributeIterator.hasNext()) {
			String attrId = (String) attributeIterator.next();
			String[] values = BeanHelper.asStringArray(operationContext
					.get(new StringBuffer(String.valueOf(keyCondition)).append(".").append(
							attrId).toString()));
			if (ArrayUtils.isEmpty(values)) {
				return null;
			} else {
				// String inputs are converted with ConvertUtils to the attribute's Java type
				// before they are used as key values.
				temp.add(ConvertUtils.convert(values, ms
						.getAttributeJavaType(attrId)));
			}
		}
		// When the key attributes have different numbers of values, null is returned, and the HQL
		// path treats that as nothing to modify.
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
		// do nothing
	}

}
