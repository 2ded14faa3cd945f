package com.cyderex.units.ws.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DBTransaction;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;

public class HierarchicalXMLOutUnitService extends AbstractDBService
	implements RTXOperationUnitService, RTXTransactionAware {
	protected HibernateService hbService;
	/**
	 * Index 0 is the root level; levelElems, dataProviders, maxResults and
	 * parentLevelKeyFieldNames all share the same level index.
	 */
	protected Element[] levelElems;
	protected DataProvider[] dataProviders;
	/**
	 * For level i > 0, the names of the last n outputs of its query, where n is the key attribute
	 * count of its ParentEntity; entry 0 stays null.
	 */
	protected List[/*parent key names*/] parentLevelKeyFieldNames;
	/**
	 * -1 when the Results element has no usable maxResults; the root passes it to its query,
	 * deeper levels clip each parent's children when it is positive.
	 */
	protected int[] maxResults;
	/**
	 * Maps a level id to its Integer index so toInstance can resolve "<levelId>data" entries back
	 * to a level.
	 */
	protected Map levelIndicesByIds;

	public HierarchicalXMLOutUnitService(
		String id,
		RTXManager mgr,
		Element descr)
		throws RTXException {
		super(id, mgr, descr);
		List levels = DescriptorHelper.getChildren(descr, "Level", true, this);
		levelElems = new Element[levels.size()];
		dataProviders = new DataProvider[levels.size()];
		levelIndicesByIds = new HashMap();
		maxResults = new int[levels.size()];
		parentLevelKeyFieldNames = new List[levels.size()];
		ModelService ms = getManager().getModelService();
		for (int i = 0; i < levels.size(); i++) {
			Element level = (Element) levels.get(i);
			levelElems[i] = level;
			levelIndicesByIds.put(level.attributeValue("id"), new Integer(i));
			dataProviders[i] =
				new DataProvider(
					DescriptorHelper.getChild(level, "Query", true, this),
					this);
			Element results = DescriptorHelper.getChild(level, "Results", true, this);
			maxResults[i] = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
			// Example: outputs [name, code, parentId] with a parent entity that has one key
			// attribute give size 1, so j runs from 2 to 2 and the list is [parentId]. This only
			// works if the query lists the parent key fields last.
			if (i > 0) {
				int size =
					ms
						.getKeyAttributeIds(level.element("ParentEntity").getText())
						.size();
				List outputNames = dataProviders[i].getOutputNames();
				parentLevelKeyFieldNames[i] = new ArrayList();
				for (int j = outputNames.size() - size;
					j < outputNames.size();
					j++)
					parentLevelKeyFieldNames[i].add(outputNames.get(j));
			}
		}

		// The root level's Hibernate service supplies the single session used for every level's
		// query.
		hbService = dataProviders[0].getHibernateService();
	}

	public Object execute(Map operationContext, Map sessionContext)
		throws RTXException {
		XMLDocumentBean bean = new XMLDocumentBean();
		try {
			bean.setXmlDocument(toDocument(doExecute(operationContext, sessionContext)));
			bean.setResultCode("success");
			if (getLog().isDebugEnabled()) {
				logDebug(
					new StringBuffer("Output document: ").append(SystemUtils.LINE_SEPARATOR)
					.append(XMLUtils.toString(bean.getXmlDocument()))
					.toString());
			}
		} catch (Throwable e) {
			String msg = "Unable to execute the hierarchical XML out unit service";
			bean.setErrorMessage(
				new StringBuffer("[").append(getId()).append(']').append(' ').append(msg).toString());
			bean.setException(e);
			bean.setResultCode("error");
			logError(msg, e);
		}

		return bean;
	}
	
	/**
	 * The root element is named after the short class name of the root entity, with one Instance
	 * per root row; with no levels the document stays empty.
	 */
	private Document toDocument(Object beans) throws RTXException {
		ModelService ms = getManager().getModelService();
		Document doc = XMLUtils.newDocument();
		if (levelElems.length > 0) {
			String levelEntityId = levelElems[0].valueOf("Entity");
			Element rootElem = doc.addElement(ClassUtils.getShortClassName(ms.getEntityClass(levelEntityId)));
			
			// Reads the "data" array that processRootLevel stored; it is null when the root level
			// was skipped by its empty policy.
			Object[] data = (Object[])BeanHelper.getBeanProperty(beans, "data", this);
			if (data != null) {
				for (int i = 0; i < data.length; i++) {
					toInstance(data[i], rootElem, dataProviders[0].getOutputs());
				}
			}
		}
		return doc;
	}
	
	/**
	 * Writes one Instance with a child element per output, where ObjectUtils.toString turns a null
	 * property into empty text, then recurses into any attached child levels.
	 */
	private void toInstance(Object bean, Element entityElem, List outputs) throws RTXException {
		ModelService ms = getManager().getModelService();
		Element instance = entityElem.addElement("Instance");
		for (Iterator iterator = outputs.iterator(); iterator.hasNext();) {
			String propName = ((DataProvider.Output) iterator.next()).name;
			String value = ObjectUtils.toString(BeanHelper.getBeanProperty(bean, propName, this));
			instance.addElement(propName).addText(value);
		}
		if (bean instanceof Map) {
			Map map = (Map) bean;
			for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				String key = (String)entry.getKey();
				Object value = entry.getValue();
				// Example: key "ordersdata" gives level id "orders". The "<levelId>dataSize"
				// entries never match, since their values are Integers, and "data" keys naming no
				// known level are ignored.
				if (value instanceof Object[] && key.endsWith("data")) {
					String levelId = StringUtils.removeEnd(key, "data");
					Integer levelIndex = (Integer)levelIndicesByIds.get(levelId);
					if (levelIndex != null) {
						String levelEntityId = levelElems[levelIndex.intValue()].valueOf("Entity");
						Element subEntityElem = instance.addElement(ClassUtils.getShortClassName(ms.getEntityClass(levelEntityId)));
						subEntityElem.addAttribute("level", levelElems[levelIndex.intValue()].attributeValue("name", ""));
						Object[] data = (Object[])value;
						List levelOutputs = dataProviders[levelIndex.intValue()].getOutputs();
						// Clip the last ones which are the parent key fields
						levelOutputs = levelOutputs.subList(0, levelOutputs.size() - parentLevelKeyFieldNames[levelIndex.intValue()].size());
						for (int j = 0; j < data.length; j++) {
							toInstance(data[j], subEntityElem, levelOutputs);
						}
					}
				}
			}
		}
	}

	protected Object doExecute(Map operationContext, Map sessionContext)
		throws RTXException {
		ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
		ModelService ms = getManager().getModelService();
		boolean inTransaction = false;
		Session hbSession = null;
		try {
			try {
				// A session found through an enclosing transaction is reused; otherwise one is
				// opened here, and inTransaction records which case applies for commitAndClose.
				hbSession = locateTransactionSession(hbService, operationContext);
				if (hbSession != null) {
					inTransaction = true;
				} else {
					hbSession =
						openSession(hbService, operationContext, sessionContext);
				}
				Map levelBeansByKey = new HashMap();
				Map localContext = processRootLevel(unitBean, hbSession, levelBeansByKey, operationContext, sessionContext);
				// Deeper levels run only when the root produced rows; a skipped root leaves no
				// "data", which isEmpty also counts as empty.
				if (isEmpty(unitBean)) {
					return unitBean;
				}
				for (int i = 1; i < levelElems.length; i++) {
					String levelId = levelElems[i].attributeValue("id");
					String levelEntityId = levelElems[i].valueOf("Entity");
					String parentLevelId = levelElems[i].element("Parent").getText();
					// A level skipped by its empty policy attaches no "<levelId>data" to its
					// parents and adds no key values to the context.
					if (dataProviders[i].isEmptyPolicyApplicable(
						localContext,
						sessionContext)) {
						continue;
					}
					// Unlike the root, this query gets no row limit; maxResults is applied per
					// parent after grouping.
					List queryResult =
						dataProviders[i].list(
							hbSession,
							localContext,
							sessionContext);
					List data = new ArrayList(queryResult.size());
					Map beans = new HashMap();
					MultiMap valuesByKeys = new MultiValueMap();

					Map parentBeans = (Map) levelBeansByKey.get(parentLevelId);
					levelBeansByKey.put(levelId, beans);
					List keyAtts = ms.getKeyAttributeIds(levelEntityId);
					List keyFields = ms.toFieldNames(keyAtts);
					// Holds one column per key attribute, keyAttrValues[k][j] being attribute k of
					// row j, so each column can later go into the context as one array.
					Object[][] keyAttrValues =
						new Object[keyAtts.size()][queryResult.size()];
					for (int j = 0; j < queryResult.size(); j++) {
						Map rowBean = (Map) queryResult.get(j);
						List key = new ArrayList(keyAtts.size());
						for (int k = 0; k < keyAtts.size(); k++) {
							Object keyAttrValue = rowBean.get(keyFields.get(k));
							keyAttrValues[k][j] = keyAttrValue;
							key.add(keyAttrValue);
						}
						// The parent key is a List of the trailing field values, so it equals the
						// List key under which the parent row was stored in parentBeans.
						List parentKey =
							BeanHelper.getBeanProperties(
								rowBean,
								parentLevelKeyFieldNames[i],
								this);
						// Rows repeating a key already seen are replaced by the first map with
						// that key, so one parent gets the same object and children stay merged.
						if (beans.containsKey(key)) {
							rowBean = (Map) beans.get(key);
						} else {
							beans.put(key, rowBean);
						}
						data.add(rowBean);
						if (parentBeans == null) {
							continue;
						}
						// Rows whose parent level or parent row is absent are still kept in data
						// but attached to no parent.
						Object parentBean = parentBeans.get(parentKey);
						if (parentBean == null) {
							continue;
						}
						Collection rowBeans =
							(Collection) valuesByKeys.get(parentKey);
						boolean toAdd = true;
						// The identity check stops the same merged row from being attached to one
						// parent twice, which the multi-valued map would otherwise allow.
						if (rowBeans != null && !rowBeans.isEmpty()) {
							for (Iterator k = rowBeans.iterator();
								k.hasNext();
								) {
								if (k.next() == rowBean) {
									toAdd = false;
									break;
								}
							}
						}
						if (toAdd) {
							valuesByKeys.put(parentKey, rowBean);
						}
					}
					logOIDs(
						new StringBuffer("LEVEL=")
							.append(levelId)
							.toString(),
						data,
						levelEntityId,
						localContext,
						this);

					// Example: with maxResults 2 and five children for one parent, the first two
					// are set as "<levelId>data" and "<levelId>dataSize" becomes 2, the clipped
					// length.
					for (Iterator it = valuesByKeys.keySet().iterator(); it.hasNext();) {
						Object key = it.next();
						Object[] values =
							((Collection) valuesByKeys.get(key)).toArray();
						Object parentBean = parentBeans.get(key);
						if (maxResults[i] > 0)
							values =
								ArrayUtils.subarray(
									values,
									0,
									Math.min(maxResults[i], values.length));
						PropertyUtils.setProperty(
							parentBean,
							new StringBuffer(String.valueOf(levelId)).append("data").toString(),
							values);
						PropertyUtils.setProperty(
							parentBean,
							new StringBuffer(String.valueOf(levelId)).append("dataSize").toString(),
							new Integer(values.length));
					}
					// Example: level "orders" with key attribute "id" puts an array of every row's
					// id under "orders.id", where later levels' queries can use it.
					for (int k = 0; k < keyAtts.size(); k++) {
						localContext.put(
							new StringBuffer(String.valueOf(levelId)).append('.').append(keyAtts.get(k)).toString(),
							keyAttrValues[k]);
					}
				}
				return unitBean;
			} finally {
				// Runs on every path, early return included; the flag passed depends on whether
				// this call opened the session.
				commitAndClose(hbSession, !inTransaction);
			}
		} catch (Throwable e) {
			logError(
				"Unable to execute the hierarchical XML out unit service",
				e);
			// The wrapped exception reaches execute, which turns it into an error result.
			throw new RTXException(e);
		}
	}

	private Map processRootLevel(
		ExtendedOperationUnitBean unitBean,
		Session hbSession,
		Map levelBeansByKey,
		Map operationContext, 
		Map sessionContext)
		throws RTXException {
		// A copy, so the level key arrays added below do not leak into the caller's
		// operationContext.
		Map localContext = new HashMap(operationContext);
		// Returning without storing "data" makes doExecute treat the root as empty and stop.
		if (dataProviders[0].isEmptyPolicyApplicable(operationContext, sessionContext)) {
			return localContext;
		}
		String levelId = levelElems[0].attributeValue("id");
		String levelEntityId = levelElems[0].valueOf("Entity");
		List data =
			dataProviders[0].list(
				hbSession,
				maxResults[0],
				localContext,
				sessionContext);
		Map beans = new HashMap();
		levelBeansByKey.put(levelId, beans);
		ModelService ms = getManager().getModelService();
		List keyAtts = ms.getKeyAttributeIds(levelEntityId);
		List keyFields = ms.toFieldNames(keyAtts);
		Object[][] keyAttrValues =
			new Object[keyAtts.size()][data.size()];
		for (int j = 0; j < data.size(); j++) {
			Map rowBean = (Map) data.get(j);
			data.set(j, rowBean);
			List key = new ArrayList(keyAtts.size());
			for (int k = 0; k < keyAtts.size(); k++) {
				Object keyAttrValue = rowBean.get(keyFields.get(k));
				keyAttrValues[k][j] = keyAttrValue;
				key.add(keyAttrValue);
			}
			beans.put(key, rowBean);
		}
		logOIDs(
			new StringBuffer("LEVEL=")
				.append(levelId)
				.toString(),
			data,
			levelEntityId,
			localContext,
			this);
		for (int k = 0; k < keyAtts.size(); k++) {
			localContext.put(
				new StringBuffer(String.valueOf(levelId)).append('.').append(keyAtts.get(k)).toString(),
				keyAttrValues[k]);
		}
		unitBean.put("data", data.toArray());
		return localContext;
	}

	/**
	 * True for both a missing and a zero-length "data" array.
	 */
	private boolean isEmpty(ExtendedOperationUnitBean unitBean) {
		Object[] data = (Object[])unitBean.get("data");
		return ArrayUtils.isEmpty(data);
	}

	public void inTransaction(Map operationContext, Map sessionContext)
		throws RTXException {
		// Creates and stores a transaction for hbService in operationContext only when none is
		// found there, so repeated calls keep the first one.
		DBTransaction tr = locateDBTransaction(hbService, operationContext);
		if (tr == null) {
			createAndStoreDBTransaction(hbService, operationContext);
		}
	}

	public void dispose() {
	}
}
