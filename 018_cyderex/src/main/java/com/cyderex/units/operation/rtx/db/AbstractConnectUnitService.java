/*
 * Connects and disconnects instances of a source entity and a target entity along a role, with all
 * settings read from the descriptor in the constructor. The required Source and Target elements,
 * plus an optional DisconnectTarget, each become a Selector, which loads its instances either
 * through a query or from key values held in the operation context. execute loads the three
 * selections and first disconnects, then connects, through an HQL helper or an entity helper
 * chosen by the Role's useHQL flag. It then returns the key values of the source and target
 * instances. If inTransaction has already stored a transaction in the context, execute reuses that
 * session and leaves commit and close to it; otherwise it manages its own session.
 */
package com.cyderex.units.operation.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.PersistentProperty;
import com.cyderex.rtx.db.QueryHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Classe di base astratta per le unit operation di connect e disconnect,
 * come {@link ConnectUnitService}.
 */
public abstract class AbstractConnectUnitService extends AbstractDBService
		implements RTXOperationUnitService, RTXTransactionAware {

	/** Classe di utilità che gestisce la selezione delle istanze source o target. */
	private class Selector {
		
		/** Id dell'entità della selezione. */
		public final String entityId;
		
		/** Keys condition per la selezione. */
		public final String keyCondition;
		
		/** Se la selezione è condizionata. */
		public final boolean hasConditions;
		
		/** Data provider per la selezione. */
		public final DataProvider dataProvider;
		
		/**
		 * A selection is conditional when its query has a non-blank HQL/Where text, or, when there
		 * is no Query element, when a keyCondition is set; the Query element is expected to
		 * contain HQL/Where.
		 */
		private Selector(Element element, RTXService service) throws RTXException {
			entityId = element.valueOf("@id");
			// defaultIfEmpty makes an empty attribute count the same as an absent one.
			keyCondition = StringUtils.defaultIfEmpty(element.attributeValue("keyCondition"), null);
			Element queryElem = DescriptorHelper.getChild(element, "Query", false, service);
			if (queryElem != null) {
				dataProvider = new DataProvider(queryElem, service);
				hasConditions = !StringUtils.isBlank(queryElem.selectSingleNode("HQL/Where").getText());
			}
			else {
				dataProvider = null;
				hasConditions = (keyCondition != null);
			}
		}
	}
	
	private PersistentProperty.RoleProperty roleProperty;
	
	/**
	 * Set to -1 when the configuration property is missing or not a number; it is passed only to
	 * the HQL helper.
	 */
	private int inClauseMaxCardinality;

	private boolean useHQL;

	private Selector sourceSelector;

	private Selector targetSelector;

	/**
	 * Null when the descriptor has no DisconnectTarget; getObjects then returns its default value.
	 */
	private Selector dtargetSelector;

	private boolean automaticDisconnect;

	/**
	 * Costruisce un'istanza del servizio.
	 * 
	 * @param id
	 *            l'identificativo dell'istanza.
	 * @param mgr
	 *            l'istanza di {@link RTXManager}.
	 * @param descr
	 *            l'elemento DOM di descrizione prodotto in fase di
	 *            compilazione.
	 * @throws RTXException
	 */
	public AbstractConnectUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		Element roleElement = DescriptorHelper.getChild(descr, "Role", true, this);
		roleProperty = PersistentProperty.createRoleProperty(roleElement.getText(), this);
		useHQL = "true".equals(roleElement.attributeValue("useHQL"));
		inClauseMaxCardinality = NumberUtils.toInt(roleProperty.hbService.getConfigProperty("cyderex.inClauseMaxCardinality"), -1);
		sourceSelector = new Selector(DescriptorHelper.getChild(descr, "Source", true, this), this);
		targetSelector = new Selector(DescriptorHelper.getChild(descr, "Target", true, this), this);
		Element dTargetElem = DescriptorHelper.getChild(descr, "DisconnectTarget", false, this);
		if (dTargetElem != null) {
			dtargetSelector = new Selector(dTargetElem, this);
			// The disconnect selection must be of the same entity as the target, because its
			// instances are disconnected through the same role.
			if (!dtargetSelector.entityId.equals(targetSelector.entityId)) {
				throw new RTXException("Target and Disconnect Target entities must be the same.");
			}
			automaticDisconnect = "true".equals(dTargetElem.attributeValue("automaticInputs"));
		}
	}
	
	/**
	 * Creates a transaction only if none is stored yet for this role's Hibernate service, so units
	 * that share the service also share one transaction.
	 */
	public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
		DBTransaction tr = locateDBTransaction(roleProperty.hbService, operationContext);
		if (tr == null) {
			createAndStoreDBTransaction(roleProperty.hbService, operationContext);
		}
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		// Both sides must be conditional, otherwise the unit does nothing and returns a bean with
		// no result code set.
		if (!sourceSelector.hasConditions || !targetSelector.hasConditions) {
			logDebug("No source or target conditions found: no actions performed");
			return bean; // nessun operazione richiesta
		}
		
		// predispone la sessione di accesso al db
		boolean inTransaction = false;
		Session hbSession = null;
		try {
			// A session found in the context belongs to a transaction; the !inTransaction flag
			// passed below stops flush, commit, rollback and close from acting for the owner.
			hbSession = locateTransactionSession(roleProperty.hbService, operationContext);
			if (hbSession != null) {
				inTransaction = true;
			}
			else {
				hbSession = openSession(roleProperty.hbService, operationContext, sessionContext);
			}
			// esegue la query per ottenere le istanze source e target
			List sourceObjects = getObjects(sourceSelector, hbSession, operationContext, sessionContext, ListUtils.EMPTY_LIST);			
			List targetObjects = getObjects(targetSelector, hbSession, operationContext, sessionContext, ListUtils.EMPTY_LIST);
			
			// setta nel contesto i valori di chiave estratti per la disconnectTarget, se richiesto
			if (automaticDisconnect) {
				ModelService ms = getManager().getModelService();
				List keyAtts = ms.getKeyAttributeIds(roleProperty.sourceEntityId);
				List valueArrays = BeanHelper.toArrays(ms.toFieldNames(keyAtts), sourceObjects.toArray(), this);
				// For service id "u1", keyCondition "k" and key attribute "a2" the entry is stored
				// under "u1.k.a2"; this happens before the disconnect target query so that query
				// can use these values.
				for (int i=0; i<keyAtts.size(); i++) {
					operationContext.put(new StringBuffer(String.valueOf(getId())).append(".").append(dtargetSelector.keyCondition).append(".")
							.append(keyAtts.get(i)).toString(), valueArrays.get(i));
				}				
			}			
			List dtargetObjects = getObjects(dtargetSelector, hbSession, operationContext, sessionContext, null);			
			// trace di info in debug
			if (getLog().isDebugEnabled()) {
				logDebug(new StringBuffer("Found ").append(sourceObjects.size()).append(" source objects").toString());
				if (dtargetObjects != null) {
					logDebug(new StringBuffer("Found ").append(dtargetObjects.size()).append(" disconnect target objects").toString());
				}
				logDebug(new StringBuffer("Found ").append(targetObjects.size()).append(" target objects").toString());					
				logOIDs("SOURCE", sourceObjects, roleProperty.sourceEntityId, operationContext, this);
				if (dtargetObjects != null) {
					logOIDs("DISCONNECTTARGET", dtargetObjects, roleProperty.targetEntityId, operationContext, this);
				}
				logOIDs("TARGET", targetObjects, roleProperty.targetEntityId, operationContext, this);
			}
			
			// disconnette e riconnette le istanze recuperate
			if (!sourceObjects.isEmpty()) {
				// Without a DisconnectTarget the same targets are disconnected and then
				// reconnected.
				List disconnectTargetObjects = (dtargetObjects != null) ? dtargetObjects : targetObjects;
				if (!disconnectTargetObjects.isEmpty()) {
					// Disconnect runs before connect, so a pair that is in both lists ends up
					// connected.
					doDisconnect(roleProperty, sourceObjects, disconnectTargetObjects, hbSession);
				}
				if (!targetObjects.isEmpty()) {
					doConnect(roleProperty, sourceObjects, targetObjects, hbSession);
				}
				// Flushing happens only when some disconnect or connect ran.
				if (!disconnectTargetObjects.isEmpty() || !targetObjects.isEmpty()) {
					// scrive sul database e resetta la sessione
					flushAndClear(hbSession, !inTransaction);
				}
			}
			
			// recupera i valori sorgenti data l'entità sorgente
			ModelService ms = getManager().getModelService();
            List sourceKeyAttributes = ms.getKeyAttributeIds(roleProperty.sourceEntityId);
            List sourceArrays = BeanHelper.toArrays(ms.toFieldNames(sourceKeyAttributes), sourceObjects.toArray(), this);
            for (int i = 0; i < sourceKeyAttributes.size(); i++) {
                // With key attribute "a1" the entry is named "sourcea1"; entries are added even
                // when no source instance was found.
                bean.put(new StringBuffer("source").append(sourceKeyAttributes.get(i)).toString(), sourceArrays.get(i));
            }
            // recupera i valori target data l'entità target
            List targetKeyAttributes = ms.getKeyAttributeIds(roleProperty.targetEntityId);
            List targetArrays = BeanHelper.toArrays(ms.toFieldNames(targetKeyAttributes), targetObjects.toArray(), this);
            for (int i = 0; i < targetKeyAttributes.size(); i++) {
                bean.put(new StringBuffer("target").append(targetKeyAttributes.get(i)).toString(), targetArrays.get(i));
            }			
			// Commits only a session this call opened.
			commit(hbSession, !inTransaction);
			return bean;
		}
		catch (Throwable e) {
			rollback(hbSession, !inTransaction);
			logError("Unable to execute the (dis)connect unit service", e);
			bean.setResultCode("error");
			return bean;
		}
		finally {
			// Closes only a session this call opened, on both success and failure.
			close(hbSession, !inTransaction);
		}		
	}
	
	/** Esegue la query per ottenere le istanze della selezione. */
	protected List getObjects(Selector selector, Session hbSession, 
			Map operationCtx, Map sessionCtx, List defaultValue) throws RTXException {		
		if (selector == null) {
			return defaultValue;
		}
		if (selector.dataProvider != null) {			
			if (selector.dataProvider.isEmptyPolicyApplicable(operationCtx, sessionCtx)) {
				return defaultValue;
			}
			if (useHQL) {
				Query query = selector.dataProvider.getQuery(hbSession, operationCtx, sessionCtx);
				// With a composite key the query rows are returned as listed; with a single key
				// each value is wrapped by BeanHelper.asObjectArray.
				if (getManager().getModelService().getKeyAttributeIds(selector.entityId).size() > 1) {
					return QueryHelper.list(query, -1);
				}
				List result = new ArrayList();
				for (Iterator i=QueryHelper.iterate(query); i.hasNext();) {
					result.add(BeanHelper.asObjectArray(i.next()));
				}
				return result;
			}
			return selector.dataProvider.list(hbSession, operationCtx, sessionCtx);
		}
		// Without a Query element and without HQL no key-based selection is done.
		if (!useHQL) {
			return defaultValue;
		}
		List result = getKeyValues(selector, operationCtx); 
		return (result != null) ? result : defaultValue;
	}

	/** Legge i valori di key dalla transport. */
	private List getKeyValues(Selector selector, Map operationContext) throws RTXException {
		// For each key attribute, reads the context value named keyCondition + "." + attrId and
		// converts it to the attribute's Java type, then turns the columns into rows. For example,
		// with keys a and b, "k.a"=["1","2"] and "k.b"=["x","y"] give the rows [1,"x"] and
		// [2,"y"]. It returns null if any value is missing or empty, or if the columns differ in
		// length.
		List temp = new ArrayList();
		ModelService ms = getManager().getModelService();
		for (Iterator i = ms.getKeyAttributeIds(selector.entityId).iterator(); i.hasNext();) {
			String attrId = (String) i.next();
			String[] values = BeanHelper.asStringArray(operationContext.get(
				new StringBuffer(String.valueOf(selector.keyCondition)).append(".").append(attrId).toString()
			));
			if (ArrayUtils.isEmpty(values)) {
				return null;
			}
			temp.add(ConvertUtils.convert(values, ms.getAttributeJavaType(attrId)));
		}
		// Reads the first column, so the entity must have at least one key attribute.
		int length = BeanHelper.asObjectArray(temp.get(0)).length;
		for (int k=1; k<temp.size(); k++) {
			if (BeanHelper.asObjectArray(temp.get(k)).length != length) {
				return null;
			}
		}
		List keyValues = new ArrayList();
		for (int k=0; k<length; k++) {
			List row = new ArrayList();
			for (int c=0; c<temp.size(); c++) {
				row.add(BeanHelper.asObjectArray(temp.get(c))[k]);
			}
			keyValues.add(row.toArray());
		}
		return keyValues;
	}

	/** Effettua la connect tra le istanze. */
	protected void doConnect(PersistentProperty.RoleProperty roleProperty, 
			List sourceObjects, List targetObjects, Session hbSession) throws Throwable {
		// Only the HQL helper is given the IN-clause size limit.
		if (useHQL) {
			HQLPersistentEntityHelper helper = new HQLPersistentEntityHelper(this);
			helper.setMaxInCardinality(inClauseMaxCardinality);
			helper.connect(roleProperty, sourceObjects, targetObjects, hbSession);
		}
		else {
			PersistentEntityHelper helper = new PersistentEntityHelper(this);
			helper.connect(roleProperty, sourceObjects, targetObjects, hbSession);
		}		
	}
	
	/** Effettua la disconnect tra le istanze. */
	protected void doDisconnect(PersistentProperty.RoleProperty roleProperty, 
			List sourceObjects, List targetObjects, Session hbSession) throws Throwable {
		if (useHQL) {
			HQLPersistentEntityHelper helper = new HQLPersistentEntityHelper(this);
			helper.setMaxInCardinality(inClauseMaxCardinality);
			helper.disconnect(roleProperty, sourceObjects, targetObjects, hbSession);
		}
		else {
			PersistentEntityHelper helper = new PersistentEntityHelper(this);
			helper.disconnect(roleProperty, sourceObjects, targetObjects, hbSession);
		}		
	}
	
	/**
	 * Holds nothing that needs releasing.
	 */
	public void dispose() {}
}
