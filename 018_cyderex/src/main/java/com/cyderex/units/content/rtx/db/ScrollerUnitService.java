package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Serves a block-scrolled list from a Hibernate query. The unit bean is cached in the page context
 * under "_" + id, so execute and computeParameterValue share one query run per page.
 */
public class ScrollerUnitService extends AbstractDBService
		implements RTXCachedContentUnitService {

	/**
	 * Data model: query data source.
	 */
	protected DataProvider dataProvider;

	/**
	 * Computed from the descriptor.
	 */
	protected int maxResults;

	/**
	 * Computed from the descriptor.
	 */
	protected int blockFactor, blockWindow;

	/**
	 * Execution helper to compute current block and next prev indices.
	 */
	protected ScrollerHelper scrollerHelper;

	/**
	 * Reads the query and the result settings from the descriptor.
	 *
	 * @param id unitId
	 * @param mgr RTXManager
	 * @param descr Element
	 * @throws RTXException
	 */
	public ScrollerUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		dataProvider = createDataProvider(DescriptorHelper.getChild(descr, "Query", true, this));
		Element results = DescriptorHelper.getChild(descr, "Results", true, this);
		// NumberUtils.toInt yields -1 when the attribute is missing or not a number. The -1 is
		// passed on unchanged to the query and the scroller helper.
		maxResults = NumberUtils.toInt(results.valueOf("@maxResults"), -1);
		blockFactor = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
		blockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);
		// Must stay after dataProvider and the block settings are assigned, because the helper is
		// built from the entity id, blockFactor and blockWindow.
		scrollerHelper = getScrollerHelper();
	}

	/**
	 * Provides a data provider supporting the definition of the data model data
	 * source.
	 *
	 * @param queryElement The query element of the current unit.
	 * @return The created data provider.
	 * @throws RTXException Some error occurs during the creation of the data
	 *           provider.
	 */
	protected DataProvider createDataProvider(Element queryElement)
			throws RTXException {
		return new DataProvider(queryElement, this);
	}

	/**
	 * Provides an execution helper for computing current block and next prev
	 * indices.
	 *
	 * @return The execution helper.
	 * @throws RTXException Some error occurs during the creation of the execution
	 *           helper.
	 */
	protected ScrollerHelper getScrollerHelper() throws RTXException {
		return new ScrollerHelper(this, dataProvider.getEntityId(), blockFactor,
			blockWindow
		) {
			protected Object convertToBean(Object resultRow, RTXService service)
					throws RTXException {
				// Rows are turned into maps by the data provider, not into entity beans.
				return dataProvider.toMap(resultRow);
			}

			// Always answers true to the helper.
			public boolean useFirstElementAsCurrent() {
				return true;
			}
		};
	}

	/**
	 * Returns the parameter value given a model attribute field path and the
	 * appropriate sequence of field names.
	 *
	 * @param outputParamName Parameter name.
	 * @param pageContext Page context.
	 * @param sessionContext Session context.
	 * @return Parameter value.
	 * @throws RTXException Thrown if some error occurs during the parameter
	 *           calculation.
	 */
	public Object computeParameterValue(String outputParamName,
			Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		if (unitBean == null) {
			return null;
		}
		// dataSize is expected to be an Integer property of the bean. A bean with size 0 yields
		// null for every output parameter.
		int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
		if (dataSize > 0) {
			return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
		}
		return null;
	}

	/**
	 * Returns data entity bean.
	 *
	 * @param pageContext Page context.
	 * @param sessionContext Session context.
	 * @return Content unit bean.
	 * @throws RTXException Thrown if some error occurs during the execution of
	 *           the unit
	 */
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		// A char plus a String concatenates, so the key is "_" followed by the unit id.
		Object unitBean = pageContext.get('_' + getId());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}
		pageContext.put('_' + getId(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext)
			throws RTXException {
		ExtendedContentUnitBean unitBean = new ExtendedContentUnitBean();
		// When the empty policy applies, the unit returns a fresh empty bean without opening a
		// session or running either query.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			// leave the unit behave as a blank page whenever the data provider is empty
			return new ExtendedContentUnitBean();
		}
		Session hbSession = null;
		try {
			// Retrieve services and open session.
			HibernateService hbService = dataProvider.getHibernateService();
			hbSession = openSession(hbService, pageContext, sessionContext);
			// Create the main query and the count query.
			Query query = dataProvider.getQuery(hbSession, pageContext, sessionContext);
			Query countQuery = dataProvider.getCountQuery(hbSession, pageContext, sessionContext);
			// Compute block data.
			Pair pair = scrollerHelper.computeBlockData(hbService, query, countQuery,
				maxResults, pageContext, sessionContext
			);
			List data = (List) pair.first;
			Map scroller = (Map) pair.second;
			// Update unit bean with scroller data.
			scrollerHelper.updateContext(data, scroller, unitBean, pageContext);
			// Log data oids.
			logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
		} catch (Throwable e) {
			// Any failure, runtime errors included, is logged and rethrown as RTXException.
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			// Runs on both success and failure, so the session is always handed back.
			commitAndClose(hbSession, true);
		}
		return unitBean;
	}

	public void dispose() {
		// Nothing to do.
	}

}
