package com.cyderex.units.ws.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.XMLDocumentBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * Operation unit service that queries a hierarchy of levels and returns the
 * result as an XML document.
 */
public class HierarchicalXMLOutUnitService extends AbstractVDBService implements
		RTXOperationUnitService {
	/**
	 * Level descriptor elements in descriptor order; every other per-level array below uses the
	 * same index, so they must stay the same length.
	 */
	protected Element[] levelElems;

	/**
	 * Per-level QueryOutput elements whose name attributes choose which bean properties become
	 * child elements of each Instance.
	 */
	protected List[] queryOutputs;

	protected Selector[] selector;

	/**
	 * Per-level row order built from the level's SortAttribute nodes and handed to the selector.
	 */
	protected Comparator[] rowComparator;

	protected int[] maxResults;

	/**
	 * Resolves a Level id attribute to its Integer index so toInstance can map a "<levelId>data"
	 * key back to its level.
	 */
	protected Map levelIndicesByIds;

	/**
	 * @param id
	 *            id of the service
	 * @param mgr
	 *            rtx manager
	 * @param descr
	 *            descriptor
	 * @throws RTXException
	 *             on parse problems
	 */
	public HierarchicalXMLOutUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);

		final List levels = DescriptorHelper.getChildren(descr, "Level", true,
				this);
		levelElems = new Element[levels.size()];
		levelIndicesByIds = new HashMap();
		queryOutputs = new List[levels.size()];
		selector = new Selector[levels.size()];
		rowComparator = new Comparator[levels.size()];
		maxResults = new int[levels.size()];

		for (int i = 0; i < levels.size(); i++) {
			final Element level = (Element) levels.get(i);
			levelElems[i] = level;

			// A duplicate id overwrites the earlier entry, so the later level wins lookups by id.
			levelIndicesByIds.put(level.attributeValue("id"), new Integer(i));
			final String entityId = DescriptorHelper.getChildValue(level,
					"Entity", true, this);
			queryOutputs[i] = DescriptorHelper.getChildren(level,
					"QueryOutput", false, this);
			selector[i] = new Selector(level.element("Selector"), entityId,
					this);
			final Element results = DescriptorHelper.getChild(level, "Results",
					true, this);
			// NumberUtils.toInt falls back to -1 for a missing or non-numeric value, so "10" gives
			// 10 and "" gives -1, meaning no cap.
			maxResults[i] = NumberUtils.toInt(results.valueOf("@maxResults"),
					-1);

			final List sortAttributes = level.selectNodes("SortAttribute");
			rowComparator[i] = createComparator(sortAttributes);
		}
	}

	/**
	 * Never throws: any Throwable becomes a bean with result code "error", an "[id] " prefixed
	 * message and the cause attached.
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		XMLDocumentBean bean = new XMLDocumentBean();
		try {
			bean.setXmlDocument(toDocument(doExecute(operationContext,
					sessionContext)));
			bean.setResultCode("success");

			if (getLog().isDebugEnabled()) {
				logDebug(new StringBuffer("Output document: ").append(
						SystemUtils.LINE_SEPARATOR).append(
						XMLUtils.toString(bean.getXmlDocument())).toString());
			}
		} catch (Throwable e) {
			String msg = "Unable to execute the hierarchical XML out unit service";
			bean.setErrorMessage(new StringBuffer("[").append(getId()).append(
					"] ").append(msg).toString());
			bean.setException(e);
			bean.setResultCode("error");
			logError(msg, e);
		}
		return bean;
	}

	/**
	 * Returns a document with no root element when there are no levels or the result has no "data"
	 * array.
	 */
	private Document toDocument(Object bean) throws RTXException {
		final ModelService ms = getManager().getModelService();
		final Document doc = (XMLUtils.newDocument());
		if (levelElems.length > 0) {
			final String levelEntityId = levelElems[0].valueOf("Entity");
			// The root element is named after the short class name of level 0's entity class; each
			// root row becomes an Instance under it using level 0's outputs.
			final Element rootElem = doc.addElement(ClassUtils
					.getShortClassName(ms.getEntityClass(levelEntityId)));
			final Object data[] = (Object[]) BeanHelper.getBeanProperty(bean,
					"data", this);
			if (data != null) {
				for (int i = 0; i < data.length; i++) {
					toInstance(data[i], rootElem, queryOutputs[0]);
				}
				return doc;
			}
		}
		return doc;
	}

	/**
	 * Adds one Instance under entityElem, writes each output property as text (null becomes an
	 * empty string), then recurses into any nested level data stored on the bean.
	 */
	private void toInstance(Object bean, Element entityElem, List outputs)
			throws RTXException {
		final ModelService ms = getManager().getModelService();
		final Element instance = entityElem.addElement("Instance");
		for (int i = 0; i < outputs.size(); i++) {
			final String propName = ((Element) outputs.get(i))
					.attributeValue("name");
			final String value = ObjectUtils.toString(BeanHelper
					.getBeanProperty(bean, propName, this));
			instance.addElement(propName).addText(value);
		}

		if (bean instanceof Map) {
			final Map map = (Map) bean;
			final Iterator i = map.entrySet().iterator();
			while (i.hasNext()) {
				final Map.Entry entry = (Map.Entry) i.next();
				final String key = (String) entry.getKey();
				final Object value = entry.getValue();
				// sub-level data is stored under the "<levelId>data" property
				if ((value instanceof Object[]) && key.endsWith("data")) {
					final String levelId = StringUtils.removeEnd(key, "data");
					final Integer levelIndex = (Integer) levelIndicesByIds
							.get(levelId);
					if (levelIndex != null) {
						final String levelEntityId = levelElems[levelIndex
								.intValue()].valueOf("Entity");
						final Element subEntityElem = instance
								.addElement(ClassUtils
										.getShortClassName(ms
												.getEntityClass(levelEntityId)));
						// The level's name attribute, or an empty string, marks which level
						// produced these nested instances.
						subEntityElem.addAttribute("level",
								levelElems[levelIndex.intValue()]
										.attributeValue("name", ""));
						Object data[] = (Object[]) value;

						for (int j = 0; j < data.length; j++) {
							toInstance(data[j], subEntityElem, queryOutputs[levelIndex
									.intValue()]);
						}
					}
				}
			}
		}
	}

	/**
	 * Queries the root level first and returns straight away if it produced no rows; otherwise
	 * each later level is queried in full and linked to its parent level's beans.
	 */
	protected Object doExecute(Map pageContext, Map sessionContext)
			throws RTXException {
		ExtendedContentUnitBean unitBean = new ExtendedContentUnitBean();

		try {
			final Map beansByLevel = new HashMap();
			processRootLevel(unitBean, beansByLevel, pageContext, sessionContext);
			if (unitBean.getDataSize() <= 0) {
				return unitBean;
			}
			for (int i = 1; i < levelElems.length; i++) {
				final String levelId = levelElems[i].attributeValue("id");
				final String levelEntityId = levelElems[i].valueOf("Entity");
				// The parent level must appear earlier in the descriptor, because beansByLevel
				// only holds levels already processed; otherwise parentBeans is null and the rows
				// are not attached to any parent.
				final String parentLevelId = levelElems[i].element("Parent")
						.getText();
				if (!selector[i].isEmptyPolicyApplicable(pageContext,
						sessionContext)) {
					final List data = selector[i].evaluate(pageContext,
							sessionContext, -1, rowComparator[i],
							this);
					final List levelData = new ArrayList();
					final Map beans = new HashMap();
					final Map parentBeans = (Map) beansByLevel
							.get(parentLevelId);
					final MultiMap beansByParent = new MultiValueMap();
					final VirtualEntityTable table = new VirtualEntityTable(
							levelEntityId, sessionContext, this);
					for (int j = 0; j < data.size(); j++) {
						final Object rowBean = data.get(j);
						if (parentBeans != null) {
							// Parents are found through the level's Role and compared against the
							// original parent rows, which are the values of parentBeans, while
							// children are attached under the cloned parent keys.
							final Set parents = table.getConnectedObjects(
									rowBean, levelElems[i].valueOf("Role"));
							// One clone is made per row, so a row linked to several parents is
							// shared by all of them.
							final Object levelBean = cloneVolatileBean(rowBean,
									levelEntityId);
							final Iterator ip = parentBeans.entrySet()
									.iterator();
							while (ip.hasNext()) {
								Map.Entry entry = (Map.Entry) ip.next();
								if (parents.contains(entry.getValue())) {
									beansByParent.put(entry.getKey(), levelBean);
									// Only rows matched to at least one parent are recorded, so
									// the next level sees just the attached rows as its possible
									// parents.
									beans.put(levelBean, rowBean);
								}
							}
						} else {
							final Object levelBean = cloneVolatileBean(rowBean,
									levelEntityId);
							beans.put(levelBean, rowBean);
							levelData.add(levelBean);
						}
					}
					logOIDs(new StringBuffer("LEVEL=").append(levelId)
							.toString(), beans, levelEntityId, pageContext,
							this);

					beansByLevel.put(levelId, beans);
					Iterator it = beansByParent.entrySet()
							.iterator();
					while (it.hasNext()) {
						final Map.Entry entry = (Map.Entry) it
								.next();
						final Object parentBean = entry.getKey();
						Object[] values = (((Collection) entry
								.getValue()).toArray());
						// A parent with 5 children and maxResults 3 keeps the first 3 in query
						// order and gets a dataSize of 3.
						if (maxResults[i] > 0) {
							values = ArrayUtils
									.subarray(
											values,
											0,
											Math.min(maxResults[i],
													values.length));
						}
						// These property names are the keys that toInstance later splits to find
						// the level.
						PropertyUtils.setProperty(parentBean,
								new StringBuffer(String.valueOf(levelId))
										.append("data").toString(), values);
						PropertyUtils
								.setProperty(
										parentBean,
										new StringBuffer(String
												.valueOf(levelId)).append(
												"dataSize").toString(),
										new Integer(values.length));
					}
				}
			}
		} catch (Throwable e) {
			// The failure is logged here and rethrown wrapped, and execute then turns it into an
			// error bean.
			logError("Could not execute service", e);
			throw new RTXException(e);
		}

		return unitBean;
	}

	/**
	 * When the root selector's empty policy applies, unitBean is left untouched and no root entry
	 * is added to beansByLevel.
	 */
	private void processRootLevel(ExtendedContentUnitBean unitBean,
			final Map beansByLevel, final Map pageContext,
			final Map sessionContext) throws Throwable {
		if (!selector[0].isEmptyPolicyApplicable(pageContext, sessionContext)) {
			final String levelId = levelElems[0].attributeValue("id");
			final String levelEntityId = levelElems[0].valueOf("Entity");
			final List data = selector[0].evaluate(pageContext, sessionContext,
					maxResults[0], rowComparator[0], this);
			final List levelData = new ArrayList();
			final Map beans = new HashMap();
			for (int j = 0; j < data.size(); j++) {
				final Object rowBean = data.get(j);
				final Object levelBean = cloneVolatileBean(
						rowBean, levelEntityId);
				// Maps each clone to its original row, because later levels match parents against
				// the original rows.
				beans.put(levelBean, rowBean);
				levelData.add(levelBean);
			}
			logOIDs(new StringBuffer("LEVEL=").append(levelId).toString(),
					beans, levelEntityId, pageContext, this);
			beansByLevel.put(levelId, beans);

			// The clones, not the original rows, become the result data, so nested data properties
			// can be set on them.
			unitBean.setData(levelData.toArray());
			unitBean.setDataSize(levelData.size());
		}
	}

	/**
	 * Copies every readable property of the row into a new bean, dropping the fields for outgoing
	 * roles so that only plain values remain; the original row keeps its role links.
	 */
	private Object cloneVolatileBean(Object volatileBean, String entityId)
			throws Throwable {
		final ModelService ms = getManager().getModelService();
		final ExtendedContentUnitBean levelBean = new ExtendedContentUnitBean();
		final Map props = PropertyUtils.describe(volatileBean);
		List roles = ms.getOutgoingRoleIds(entityId);
		if (roles != null && !roles.isEmpty()) {
			// drop the outgoing role fields from the copied properties
			roles = ms.toRoleFieldNames(roles);
			final Iterator r = roles.iterator();
			while (r.hasNext()) {
				props.remove(r.next());
			}
		}
		levelBean.putAll(props);
		return levelBean;
	}

	/**
	 * No resources are held, so disposal does nothing.
	 */
	public void dispose() {
	}
}
