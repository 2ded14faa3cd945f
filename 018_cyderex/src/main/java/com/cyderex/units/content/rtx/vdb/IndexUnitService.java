/*
 * Builds and caches, per page request, an index unit bean holding the list of rows that the
 * configured selector returns for one entity. The constructor reads the entity, row limit,
 * selector, sort attributes and distinct fields from the unit descriptor once. Both execute and
 * computeParameterValue go through getUnitBean, which reuses a bean already stored in the page
 * context and builds one with createUnitBean otherwise. Output parameters are then worked out by
 * IndexUnitHelper from that shared bean.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.units.content.rtx.IndexUnitHelper;
import com.cyderex.units.content.rtx.beans.IndexUnitBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class IndexUnitService extends AbstractVDBService implements
		RTXCachedContentUnitService {

	protected String entityId;

	protected Class outputClass;

	protected int maxResults;

	protected Selector selector;

	protected Comparator rowComparator;

	protected IndexUnitHelper unitHelper;

	protected List distinctFieldNames;

	public IndexUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		outputClass = mgr.getModelService().getEntityClass(entityId);
		// A missing or non-numeric MaxResults value falls back to -1, which is passed unchanged to
		// the selector as the row limit; "10" gives 10.
		maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr,
				"MaxResults", true, this), -1);
		selector = new Selector(descr.element("Selector"), entityId, this);
		rowComparator = createComparator(descr.elements("SortAttribute"));
		distinctFieldNames = getDistinctFieldNames(descr);
		unitHelper = new IndexUnitHelper(entityId, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cyderex.rtx.RTXContentUnitService#computeParameterValue(java.lang
	 * .String, java.util.Map, java.util.Map)
	 */
	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return unitHelper.computeParameterValue(unitBean, outputParamName,
				pageContext, sessionContext);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.rtx.RTXContentUnitService#execute(java.util.Map,
	 * java.util.Map)
	 */
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// The cache key is the unit id with an underscore in front, so unit "u1" is stored under
		// "_u1"; a bean made earlier in the same request is reused here.
		IndexUnitBean unitBean = (IndexUnitBean) pageContext.get('_' + getId());
		if (unitBean == null) {
			unitBean = (IndexUnitBean) createUnitBean(pageContext,
					sessionContext);
		}

		// Force evaluation of current index
		if (unitBean.getCurrentIndex() == -1)
			unitBean.setCurrentIndex(unitHelper.getCurrentIndex(
					(List) unitBean.getData(), pageContext));

		// Storing the bean back means later calls in the same page context skip the query and
		// share one current index.
		pageContext.put('_' + getId(), unitBean);
		return unitBean;
	}

	/**
	 * @see com.cyderex.rtx.RTXCachedContentUnitService#createUnitBean(Map,
	 *      Map)
	 */
	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {

		IndexUnitBean bean = new IndexUnitBean();

		// Evaluate the empty data policy
		if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			// The empty-data policy short-circuits the query, so such a bean carries an empty list
			// and sets no current index here; getUnitBean computes it afterwards if the bean
			// reports -1.
			bean.setDataSize(0);
			bean.setData(Collections.EMPTY_LIST);
			return bean;
		}

		try {
			List data = selector.evaluate(pageContext, sessionContext,
					maxResults, rowComparator, this);
			// Remove duplicates
			if (distinctFieldNames != null)
				removeDuplicates(data, distinctFieldNames);
			logOIDs("", data, entityId, pageContext, this);
			bean.setData(data);
			bean.setDataSize(data.size());
			// The current index is taken against the list after duplicates have been removed, so
			// it points into the same rows the bean exposes.
			bean.setCurrentIndex(unitHelper.getCurrentIndex(data, pageContext));
			return bean;
		} catch (Throwable e) {
			// Any failure, including errors that are not exceptions, is logged and rethrown
			// wrapped in RTXException.
			logError("Could not execute service", e);
			throw new RTXException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}
}
