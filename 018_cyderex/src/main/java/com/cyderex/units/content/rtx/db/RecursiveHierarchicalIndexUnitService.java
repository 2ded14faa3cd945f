/*
 * Flattens a parent–child hierarchy into a depth-first list of row maps, each tagged with its
 * level and with flags marking the current row and its ancestors. createUnitBean groups every row
 * of the main query under its parent's key, picks roots from the root query, and hands each root
 * to the recursive addChildren, which appends its descendants in place. The bean is cached in the
 * page context under "_<id>". computeParameterValue refreshes the current flags through
 * setHasCurrentProperties whenever the page context's current key changes. Row, parent and current
 * keys are all built as strings like "oid=5" or "a=1|b=2", so they can be compared with equals.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class RecursiveHierarchicalIndexUnitService
		extends AbstractDBService
		implements RTXCachedContentUnitService {
	/**
	 * Main Query: every row that can appear in the tree, grouped under its parent.
	 */
	protected DataProvider dataProvider;
	/**
	 * RootQuery: candidate top-level rows.
	 */
	protected DataProvider rootDataProvider;
	/**
	 * Prefix of the row entries that hold the parent's key values, read as "<prefix>_<attrId>".
	 */
	private String parentRoleId;
	private List keyAttributeIds;
	private List keyAttributeFieldNames;
	/**
	 * BooleanUtils.toBoolean accepts "true", "on" or "yes"; when set, every root-query row becomes
	 * a root even if it has a parent.
	 */
	protected boolean showAllAsRoot;

	public RecursiveHierarchicalIndexUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		this.parentRoleId = DescriptorHelper.getChildValue(descr, "ParentRelationship", true, this);
		this.dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
		this.rootDataProvider = new DataProvider(DescriptorHelper.getChild(descr, "RootQuery", true, this), this);
		this.keyAttributeIds = getManager().getModelService().getKeyAttributeIds(this.dataProvider.getEntityId());
		this.keyAttributeFieldNames = getManager().getModelService().getKeyAttributeFieldNames(this.dataProvider.getEntityId());
		this.showAllAsRoot = BooleanUtils.toBoolean(descr.valueOf("ShowAllAsRoot"));
	}

	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		ExtendedContentUnitBean unitBean = (ExtendedContentUnitBean) getUnitBean(pageContext, sessionContext);
		if (unitBean == null) {
			return null;
		}
		// The cached bean may have been built for an earlier selection, so only a changed key
		// triggers a full rescan of the rows' flags; the method always returns null.
		String currentKey = getCurrentKey(pageContext);
		Object beanCurrentKey = unitBean.get("currentKey");
		if (!ObjectUtils.equals(currentKey, beanCurrentKey)) {
			unitBean.put("currentKey", currentKey);
			setHasCurrentProperties(unitBean, currentKey);
		}
		return null;
	}

	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// One bean per page context: the first call builds it and later calls reuse it.
		Object unitBean = pageContext.get(new StringBuffer().append('_').append(getId()).toString());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}
		pageContext.put(new StringBuffer().append('_').append(getId()).toString(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
		// When the empty policy applies, the bean is empty at level 0 and no session is opened.
		if (this.rootDataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			bean.setDataSize(0);
			bean.setData(ArrayUtils.EMPTY_OBJECT_ARRAY);
			bean.put("level", NumberUtils.INTEGER_ZERO);
			return bean;
		}
		Session hbSession = null;
		try {
			hbSession = openSession(this.rootDataProvider.getHibernateService(), pageContext, sessionContext);
			// Group the rows by the key of their parent
			Map parentMap = new HashMap();
			Iterator i = this.dataProvider.iterate(hbSession, pageContext, sessionContext);
			while (i.hasNext()) {
				Map rowBean = (Map) i.next();
				// Rows without a parent are never anyone's child and stay out of the map.
				String parentKey = getParentKey(rowBean);
				if (parentKey != null) {
					List children = (List) parentMap.get(parentKey);
					if (children == null) {
						children = new ArrayList();
						parentMap.put(parentKey, children);
					}
					children.add(rowBean);
				}
			}
			List rootDataList = new ArrayList();
			Iterator i1 = this.rootDataProvider.iterate(hbSession, pageContext, sessionContext);
			while (i1.hasNext()) {
				Map rootBean = (Map) i1.next();
				if (!this.showAllAsRoot) {
					if (getParentKey(rootBean) == null) {
						rootDataList.add(rootBean);
					}
				} else {
					rootDataList.add(rootBean);
				}
			}

			List resultData = new ArrayList();
			int level = 0;
			String currentKey = getCurrentKey(pageContext);
			for (Iterator iter = rootDataList.iterator(); iter.hasNext();) {
				Map map = (Map) iter.next();
				map.put("hasCurrent", Boolean.FALSE);
				map.put("level", NumberUtils.INTEGER_ZERO);
				Object childKey = getKey(map);
				boolean isCurrent = false;
				if ((currentKey != null) && (childKey != null) && (childKey.equals(currentKey))) {
					isCurrent = true;
				}
				resultData.add(map);
				// Each root gets its own copy of the map because addChildren removes the entries
				// it visits. With ShowAllAsRoot, a row B under root A can also be a root, and the
				// copy lets B's children be listed in both places.
				boolean hasCurrent = addChildren(map, new HashMap(parentMap), resultData, level + 1, currentKey);
				if ((hasCurrent) || (isCurrent)) {
					map.put("hasCurrent", Boolean.TRUE);
				}
				map.put("isCurrent", new Boolean(isCurrent));
			}
			logOIDs("", resultData, this.dataProvider.getEntityId(), pageContext, this);
			bean.setData(resultData.toArray());
			bean.setDataSize(resultData.size());
			bean.put("currentKey", currentKey);
			return bean;
		} catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			commitAndClose(hbSession, true);
		}
	}

	// Appends the descendants of rowBean depth-first; returns true if one of them is the current object
	private boolean addChildren(Map rowBean, Map parentMap, List resultData, int level, String currentKey)
			throws RTXException {
		Object beanKey = getKey(rowBean);
		boolean returnCurrent = false;
		// Removing the entry appends each parent's children at most once per traversal, which also
		// ends the recursion if parent links form a cycle.
		List children = (List) parentMap.remove(beanKey);
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				// The row is copied so that a row reached under several roots carries its own
				// level and flags in each place.
				Map map = new HashMap((Map) children.get(i));
				map.put("hasCurrent", Boolean.FALSE);
				map.put("level", new Integer(level));
				Object childKey = getKey(map);
				boolean isCurrent = false;
				if ((currentKey != null) && (childKey != null) && (childKey.equals(currentKey))) {
					// Clearing the local copy stops later siblings and the matched row's own
					// descendants from matching again.
					currentKey = null;
					isCurrent = true;
				}
				resultData.add(map);
				boolean hasCurrent = addChildren(map, parentMap, resultData, level + 1, currentKey);
				if ((hasCurrent) || (isCurrent)) {
					returnCurrent = true;
					map.put("hasCurrent", Boolean.TRUE);
				}
				map.put("isCurrent", new Boolean(isCurrent));
			}
			return returnCurrent;
		}
		return returnCurrent;
	}

	private String getKey(Map rowBean) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < this.keyAttributeIds.size(); i++) {
			String attrId = (String) this.keyAttributeIds.get(i);
			// Values are read by field name but labelled by attribute id, e.g. "oid=5"; a missing
			// value is appended as "null".
			buf.append(new StringBuffer().append(attrId).append("=").append(rowBean.get(this.keyAttributeFieldNames.get(i))).toString());
			if (i < this.keyAttributeIds.size() - 1) {
				buf.append('|');
			}
		}
		return buf.toString();
	}

	// Returns null when the row has no parent
	private String getParentKey(Map rowBean) {
		StringBuffer buf = new StringBuffer();
		for (Iterator iter = this.keyAttributeIds.iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			// If any key attribute lacks a parent value, the row counts as having no parent.
			String value = BeanHelper.asString(rowBean.get(new StringBuffer().append(this.parentRoleId).append("_").append(attrId).toString()));
			if (value == null) {
				return null;
			}
			buf.append(new StringBuffer().append(attrId).append("=").append(value).toString());
			if (iter.hasNext()) {
				buf.append('|');
			}
		}
		return buf.toString();
	}

	private String getCurrentKey(Map pageContext) {
		StringBuffer buf = new StringBuffer();
		for (Iterator iter = this.keyAttributeIds.iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			// A missing current value is appended as "null", so the returned string is never null.
			String value = BeanHelper.asString(pageContext.get(new StringBuffer().append(getId()).append(".current.").append(attrId).toString()));
			buf.append(new StringBuffer().append(attrId).append("=").append(value).toString());
			if (iter.hasNext()) {
				buf.append('|');
			}
		}
		return buf.toString();
	}

	private void setHasCurrentProperties(Object unitBean, String currentKey)
			throws RTXException {
		Object[] data = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(unitBean, "data", this));
		for (int i = 0; i < data.length; i++) {
			Map rowBean = (Map) data[i];
			String beanKey = getKey(rowBean);
			if (currentKey.equals(beanKey)) {
				rowBean.put("isCurrent", Boolean.TRUE);
				int currentLevel = ((Integer) rowBean.get("level")).intValue();
				// Walking backwards, the nearest earlier row one level higher is the parent, then
				// that row's parent, and so on, while rows in between are cleared. For levels
				// 0,1,2,1,2 with the match at the last row, rows 3 and 0 get hasCurrent true and
				// rows 2 and 1 get false.
				for (int j = i - 1; j >= 0; j--) {
					Map rowBean2 = (Map) data[j];
					int level = ((Integer) rowBean2.get("level")).intValue();
					if (level == currentLevel - 1) {
						rowBean2.put("hasCurrent", Boolean.TRUE);
						currentLevel = level;
					} else {
						rowBean2.put("hasCurrent", Boolean.FALSE);
					}
				}
			} else {
				// Rows that don't match are cleared, so flags left from an earlier selection don't
				// survive.
				rowBean.put("isCurrent", Boolean.FALSE);
				rowBean.put("hasCurrent", Boolean.FALSE);
			}
		}
	}

	public void dispose() {
	}
}
