package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.units.content.rtx.IndexUnitHelper;
import com.cyderex.units.content.rtx.beans.IndexUnitBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Builds the runtime (RTX) execution service of the index unit.
 *
 */
public class IndexUnitService extends AbstractDBService implements RTXCachedContentUnitService {

    protected DataProvider dataProvider;
    protected IndexUnitHelper unitHelper;
    protected int maxResults;

    /**
     * Constructs the service instance of the descriptor. It also performs
     * initialization operations.
     *
     * @param id
     *            the unit id
     * @param mgr
     *            the manager
     * @param descr
     *            the descriptor
     * @throws RTXException
     */
    public IndexUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
        // MaxResults is a required child, and a non-numeric value becomes -1.
        maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MaxResults", true, this), -1);
        unitHelper = new IndexUnitHelper(dataProvider.getEntityId(), this);
    }

    /**
     * Gives the value of the output parameter for the path specified. Executes
     * the service and returns the result.
     *
     * @param outputParamName
     *            the name of the parameter to fetch the value
     * @param pageContext
     *            the page context
     * @param sessionContext
     *            the session context
     * @return the parameter bean property value
     * @throws RTXException
     *             if an error occurs while executing the service or computing
     *             the parameter's value
     */
    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        Object unitBean = getUnitBean(pageContext, sessionContext);
        return unitHelper.computeParameterValue(unitBean, outputParamName, pageContext, sessionContext);
    }

    /**
     * Executes the service.
     *
     * @param pageContext
     *            the page context
     * @param sessionContext
     *            the session context
     * @return the unit bean
     * @throws RTXException
     *             if an error occurs during service execution
     */
    public Object execute(Map pageContext, Map sessionContext) throws RTXException {
        return getUnitBean(pageContext, sessionContext);
    }

    protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
        // The bean is cached in the page context under "_" plus the unit id, so the query runs
        // once per page. The current index is recomputed while it is -1, since the current keys
        // may appear later.
        IndexUnitBean unitBean = (IndexUnitBean) pageContext.get(new StringBuffer(String.valueOf('_')).append(getId()).toString());
        if (unitBean == null) {
            unitBean = (IndexUnitBean) createUnitBean(pageContext, sessionContext);
        }
        if (unitBean.getCurrentIndex() == -1) {
            unitBean.setCurrentIndex(unitHelper.getCurrentIndex((List) unitBean.getData(), pageContext));
        }
        pageContext.put(new StringBuffer(String.valueOf('_')).append(getId()).toString(), unitBean);
        return unitBean;
    }

    /**
     * Creates the result context dependent object made available for
     * observation.
     *
     * @param pageContext
     *            the page context
     * @param sessionContext
     *            the session context
     * @return the unit bean
     * @throws RTXException
     *             if an error occurs during execution
     */
    public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
        IndexUnitBean bean = new IndexUnitBean();
        // When the empty policy applies, no session is opened. The bean gets an empty list and
        // size 0, and its current index is left for getUnitBean to compute.
        if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
            bean.setDataSize(0);
            bean.setData(Collections.EMPTY_LIST);
            return bean;
        }
        Session hbSession = null;
        try {
            hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext);
            // maxResults is passed unchanged, including -1 when it is unset.
            List data = dataProvider.list(hbSession, maxResults, pageContext, sessionContext);
            logOIDs("", data, dataProvider.getEntityId(), pageContext, this);
            bean.setData(data);
            bean.setDataSize(data.size());
            bean.setCurrentIndex(unitHelper.getCurrentIndex(data, pageContext));
            return bean;
        } catch (Throwable e) {
            logError("Could not execute service", e);
            throw new RTXException(e);
        } finally {
            commitAndClose(hbSession, true);
        }
    }

    /**
     * Does nothing.
     */
    public void dispose() {
        return;
    }

}
