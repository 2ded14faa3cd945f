/*
 * Runs one configured query and keeps its result in the page context under "_" plus the unit id,
 * so execute and computeParameterValue share a single bean per page context. getUnitBean reuses a
 * stored bean unless its data size is zero, and otherwise calls createUnitBean. createUnitBean
 * opens a Hibernate session, lists up to maxResults rows, and fills an ExtendedContentUnitBean
 * with the rows, their count and one array per output id.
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
import com.cyderex.units.content.rtx.MultiDataUnitHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 *
 * Retrieves a collection of entities or attributes and wraps the results into an ExtendedContentUnitBean.
 *
 */
public class MultiDataUnitService extends AbstractDBService implements RTXCachedContentUnitService {

	/**
	 * The provider for the query
	 */
	protected DataProvider dataProvider;

	/**
	 * The helper to compute unit's output parameters.
	 */
	protected MultiDataUnitHelper unitHelper;

	/**
	 * The maximum number of rows to return at a time
	 */
	protected int maxResults;

	/**
	 * {@link RTXCachedContentUnitService} constructor.
	 * @param id the service id.
	 * @param mgr the RTX manager.
	 * @param descr the service descriptor.
	 * @throws RTXException
	 */
	public MultiDataUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);

		this.dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
		// MaxResults must be present in the descriptor, but a value that is not a number becomes
		// -1 through the toInt default.
		this.maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MaxResults", true, this), -1);

		this.unitHelper = new MultiDataUnitHelper(this);
	}

	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		// Building or reusing the bean first means parameter values come from the same rows that
		// execute returns.
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return unitHelper.computeParameterValue(unitBean, outputParamName, pageContext, sessionContext);
	}

	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = pageContext.get("_" + getId());
		if(unitBean != null) {
			int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
			// A stored bean with zero rows is not trusted, so an empty result triggers a fresh
			// query on each call.
			if(dataSize == 0 ) {
				// An empty cached bean is computed again
		    	unitBean = createUnitBean(pageContext, sessionContext);
			}
		} else {
			unitBean = createUnitBean(pageContext, sessionContext);
		}
		// The bean is stored even when it was just built, so later calls with the same page
		// context reuse it.
		pageContext.put("_" + getId(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
	    // When the empty policy applies, the bean is returned before any session is opened, and no
	    // data is set on it.
	    if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
	        return bean;
	    }
	    Session hbSession = null;
	    try {
	        hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
	        List data = dataProvider.list(hbSession, maxResults, pageContext, sessionContext);
	        logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
	        bean.setData(data.toArray());
	        bean.setDataSize(data.size());
	        List outputIds = dataProvider.getOutputIds();
	        // The output names are turned into one array per name, and each array is stored under
	        // the output id with the same index plus "Array". For example, output id "title" gives
	        // the key "titleArray".
	        List arrays = BeanHelper.toArrays(dataProvider.getOutputNames(), data.toArray(), this);
	        for (int i = 0; i < outputIds.size(); i++) {
	            bean.put(outputIds.get(i) + "Array", arrays.get(i));
	        }
	        return bean;
	    } catch (Throwable e) {
	        logError("Could not execute service", e);
	        throw new RTXException(e);
	    } finally {
	        // Runs after both the normal return and the rethrow, so the session is always
	        // committed and closed.
	        commitAndClose(hbSession, true);
	    }
	}

	public void dispose() {
		// Nothing to do
	}

}
