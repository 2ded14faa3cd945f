/*
 * Loads a single row from the configured query and wraps it in a BasicContentUnitBean whose
 * dataSize is 1 when a row came back and 0 otherwise. getUnitBean keeps the bean in the page
 * context under "_" plus the unit id, but rebuilds it whenever the cached bean has a dataSize of
 * 0, so an empty result is queried again on each call. computeParameterValue maps the output name
 * through the model service and reads it from the bean only when a row was found.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;

import java.util.Map;

import org.dom4j.Element;
import org.hibernate.Session;

public class DataUnitService extends AbstractDBService implements RTXCachedContentUnitService{

	protected DataProvider dataProvider;
	
	public DataUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
	}

	public void dispose() {
	}

	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		if (unitBean == null)
			return null;
		int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
		// The requested name is translated by the model service before being used as a property of
		// the unit bean.
		outputParamName = getManager().getModelService().getTransformedParameterName(outputParamName);
		if (dataSize > 0)
			return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
		else
			return null;
	}

	public Object execute(Map parameters, Map sessionContext) throws RTXException {
		return getUnitBean(parameters, sessionContext);
	}

	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = pageContext.get(new StringBuffer().append('_').append(getId()).toString());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		} else {
			int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
			// A cached bean with no row is treated as stale and rebuilt, so an empty result is not
			// kept for the rest of the request.
			if (dataSize == 0) unitBean = createUnitBean(pageContext, sessionContext);
		}		
		pageContext.put(new StringBuffer().append('_').append(getId()).toString(), unitBean);
		return unitBean;
	}

	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		// Under the empty policy the query is skipped and a bean with dataSize 0 and null data is
		// returned.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
			BasicContentUnitBean bean = new BasicContentUnitBean();
			bean.setDataSize(0);
			bean.setData(null);
			return bean;
		}
		Session hbSession = null;
		try {
			hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
			Map data = dataProvider.firstResult(hbSession, pageContext, sessionContext);
			logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
			BasicContentUnitBean bean = new BasicContentUnitBean();
			bean.setData(data);
			// A null first result gives dataSize 0, which makes computeParameterValue return null
			// and getUnitBean rebuild on the next call.
			bean.setDataSize(data != null ? 1 : 0);
			return bean;
		} catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		} finally {
			commitAndClose(hbSession, true);
		}
	}
	
}
