/*
 * Runs a multi-level index: the root query yields a sortable, scrolled block of rows, each deeper
 * level is queried with the key values of rows already loaded, and its rows are attached to their
 * parent rows. The constructor reads each Level element into parallel per-level arrays, and every
 * level shares one Hibernate service chosen from the root entity's database. execute and
 * computeParameterValue both go through getUnitBean, which caches the PowerIndexUnitBean in the
 * page context and builds it through createUnitBean only when absent. createUnitBean opens one
 * session, calls processRootLevel, then walks the deeper levels in descriptor order, passing key
 * columns forward through a local context copied from the page context. Children find their
 * parents through levelBeansByKey, which maps each level id to its rows keyed by lists of key
 * values.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.DynamicSortHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ScrollerHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.IQueryTextExpander;
import com.cyderex.units.content.rtx.beans.PowerIndexUnitBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * Builds the runtime (RTX) execution service for hierarchical indexes.
 *
 * The service uses the HibernateService to execute the query of each level.
 *
 */
public class HierarchicalIndexUnitService extends AbstractDBService implements RTXCachedContentUnitService {

    /**
     * One service, and so one session in createUnitBean, serves every level; it is picked from the
     * database of the root level's entity.
     */
    protected HibernateService hbService;
    protected Element[] levelElems;
    protected DataProvider[] dataProviders;
    /**
     * Per level, the trailing query output names that hold the parent row's key; slot 0 stays null
     * because the root has no parent.
     */
    protected List[] parentLevelKeyFieldNames;
    /**
     * Per-level result limit, -1 when the Results element has no numeric maxResults attribute.
     */
    protected int[] maxResults;
    /**
     * Feeds the root query text through the expander overridden on dataProviders[0] and fills the
     * sort properties of the bean.
     */
    protected DynamicSortHelper rootSortHelper;
    protected ScrollerHelper scrollerHelper;

    /**
     * Root paging settings, -1 when absent; they are read before getScrollerHelper runs because it
     * needs them.
     */
    protected int rootBlockFactor;
    protected int rootBlockWindow;

    /**
     * Construct the service instance of the descriptor.
     *
     * @param id
     *            the unit id
     * @param mgr
     *            the manager
     * @param descr
     *            the descriptor
     * @throws RTXException
     *             if an error occurs during initialization
     */
    public HierarchicalIndexUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        // Level children in descriptor order; index 0 is the root and is read directly below.
        List levels = DescriptorHelper.getChildren(descr, "Level", true, this);
        levelElems = new Element[levels.size()];
        dataProviders = new DataProvider[levels.size()];
        maxResults = new int[levels.size()];
        rootSortHelper = new DynamicSortHelper(this);
        // Only the root level's entity decides the database, so all levels are queried through the
        // same service.
        String entityId = DescriptorHelper.getChildValue((Element) levels.get(0), "Entity", true, this);
        hbService = HibernateService.get(getManager().getModelService().getDatabaseId(entityId), this);
        parentLevelKeyFieldNames = new List[levels.size()];
        // Initialize data providers
        ModelService ms = getManager().getModelService();
        for (int i = 0; i < levels.size(); i++) {
            Element level = (Element) levels.get(i);
            levelElems[i] = level;
            if (i != 0) {
                dataProviders[i] = new DataProvider(DescriptorHelper.getChild(level, "Query", true, this), this);
                // The query's last outputs, as many as the parent entity has key attributes, form
                // the parent key in output order. For example outputs [title, oid, p1, p2] with a
                // two-attribute parent key give [p1, p2]; that order must match the parent's key
                // attributes so the lists equal the keys built for parent rows.
                int size = ms.getKeyAttributeIds(levelElems[i].element("ParentEntity").getText()).size();
                List outputNames = dataProviders[i].getOutputNames();
                parentLevelKeyFieldNames[i] = new ArrayList();
                for (int j = outputNames.size() - size; j < outputNames.size(); j++) {
                    parentLevelKeyFieldNames[i].add(outputNames.get(j));
                }
            } else {
                // Only the root provider gets the sort-aware expander, so sort choices change just
                // the root query.
                dataProviders[i] = new DataProvider(DescriptorHelper.getChild(level, "Query", true, this), this) {
                    protected IQueryTextExpander getQueryTextExpander(Map local, Map session) throws RTXException {
                        return rootSortHelper.getQueryTextExpander(local, session);
                    }
                };
            }
            Element results = DescriptorHelper.getChild(level, "Results", true, this);
            maxResults[i] = NumberUtils.toInt(results.valueOf("@maxResults"), -1);

            if (i == 0) {
                // Parse sort attributes
                List sortAttributes = level.selectNodes("SortAttributes/Attribute");
                for (Iterator iterator = sortAttributes.iterator(); iterator.hasNext();) {
                    Element sortAttribute = (Element) iterator.next();
                    String attId = sortAttribute.valueOf("@id");
                    String order = sortAttribute.valueOf("@order");
                    boolean dynamic = "true".equals(sortAttribute.valueOf("@dynamic"));
                    String sortName = sortAttribute.valueOf(".");
                    rootSortHelper.addSortAttribute(attId, sortName, order, dynamic);
                }
                rootBlockFactor = NumberUtils.toInt(results.valueOf("@blockFactor"), -1);
                rootBlockWindow = NumberUtils.toInt(results.valueOf("@blockWindow"), -1);
            }

        }
        // Runs last because getScrollerHelper reads levelElems[0] and the root block settings set
        // in the loop.
        scrollerHelper = getScrollerHelper();
    }

    /**
     * Overridable hook that hands the root entity and the root block factor and window to the
     * scroller.
     */
    protected ScrollerHelper getScrollerHelper() throws RTXException {
        String entityId = levelElems[0].valueOf("Entity");
        return new ScrollerHelper(this, entityId, rootBlockFactor, rootBlockWindow);
    }

    /**
     * Given an output parameter name of the service, returns the value of the
     * parameter.
     *
     * @param outputParamName
     *            the name of the output parameter to calculate
     * @param pageContext
     *            the page context
     * @param sessionContext
     *            the session context
     * @return the requested parameter value
     * @throws RTXException
     */
    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        Object unitBean = getUnitBean(pageContext, sessionContext);
        if (unitBean == null) {
            return null;
        }

        // Names without a bracket are read straight off the bean; names with one address an
        // attribute of the root row the scroller marks as current.
        int dataSize = ((Integer) BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
        if (dataSize > 0) {
            int index = outputParamName.indexOf("[");
            if (index == -1) {
                return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
            } else {
                ModelService ms = getManager().getModelService();
                // Process deep levels output parameters
                outputParamName = outputParamName.substring(index + 3);
                if (outputParamName.indexOf("[") != -1) {
                    return null; // Only first deep level outputs are managed
                }
                Object[] data = (Object[]) BeanHelper.getBeanProperty(unitBean, "data", this);
                Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
                // getIndex returns -1 when no row matches the current keys, which yields null.
                int currentIndex = scrollerHelper.getIndex(data, currentKeys);
                if (currentIndex != -1) {
                    return BeanHelper.getBeanProperty(data[currentIndex], ms.getAttributeFieldName(outputParamName), this);
                }
                return null;
            }
        } else {
            return null;
        }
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
        // Cache key is an underscore followed by the unit id, so repeated execute and
        // computeParameterValue calls on one page context share one bean and one run of the
        // queries.
        PowerIndexUnitBean unitBean = (PowerIndexUnitBean) pageContext.get(new StringBuffer(String.valueOf('_')).append(getId()).toString());
        if (unitBean == null) {
            unitBean = (PowerIndexUnitBean) createUnitBean(pageContext, sessionContext);
        }
        // A cached bean with no current row is matched again against this page context's current
        // keys, and stays -1 if nothing matches.
        if (unitBean.getCurrentIndex() == -1) {
            Object[] data = (Object[]) unitBean.getData();
            Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
            int currentIndex = scrollerHelper.getIndex(data, currentKeys);
            if (currentIndex != -1) {
                unitBean.setCurrentIndex(currentIndex);
            }
        }
        // Stored even when it was already cached, so a freshly built bean is found by later calls.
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
        PowerIndexUnitBean unitBean = new PowerIndexUnitBean();
        Session hbSession = null;
        ModelService ms = getManager().getModelService();
        try {
            hbSession = openSession(hbService, pageContext, sessionContext);

            // Level id to a map from key-value list to row bean; a parent level must appear before
            // its children in the descriptor for them to find it here.
            Map levelBeansByKey = new HashMap();

            // Process root level

            Map localContext = processRootLevel(unitBean, hbSession, levelBeansByKey, pageContext, sessionContext);

            // With no root rows no deep level is queried; the finally block still commits and
            // closes the session.
            if (unitBean.getDataSize() <= 0) {
                return unitBean;
            }

            // Process deep levels
            for (int i = 1; i < levelElems.length; i++) {
                String levelId = levelElems[i].attributeValue("id");
                String levelEntityId = levelElems[i].valueOf("Entity");
                String parentLevelId = levelElems[i].element("Parent").getText();
                // A skipped level leaves no entry in levelBeansByKey, so its children find no
                // parent rows and get nothing attached.
                if (dataProviders[i].isEmptyPolicyApplicable(localContext, sessionContext)) {
                    continue;
                }
                // Runs with localContext, whose level-dot-attribute arrays carry the key values of
                // earlier levels into this query.
                List queryResult = dataProviders[i].list(hbSession, localContext, sessionContext);
                List data = new ArrayList(queryResult.size());
                Map beans = new HashMap();
                MultiMap valuesByKeys = new MultiValueMap();
                Map parentBeans = (Map) levelBeansByKey.get(parentLevelId);
                levelBeansByKey.put(levelId, beans);
                List keyAtts = ms.getKeyAttributeIds(levelEntityId);
                List keyFields = ms.getKeyAttributeFieldNames(levelEntityId);
                // Columns by key attribute, rows by query row, duplicates included; each column is
                // later handed to deeper levels as one array.
                Object[][] keyAttrValues = new Object[keyAtts.size()][queryResult.size()];
                for (int j = 0; j < queryResult.size(); j++) {
                    Map rowBean = (Map) queryResult.get(j);

                    List key = new ArrayList(keyAtts.size());
                    for (int k = 0; k < keyAtts.size(); k++) {
                        keyAttrValues[k][j] = rowBean.get(keyFields.get(k));
                        key.add(keyAttrValues[k][j]);
                    }

                    // Add value to data
                    List parentKey = BeanHelper.getBeanProperties(rowBean, parentLevelKeyFieldNames[i], this);
                    // A row repeating an earlier key is replaced by the first bean with that key,
                    // so all occurrences share one object that collects children; rows r1 and r2
                    // both keyed [7] both become r1.
                    if (beans.containsKey(key)) {
                        rowBean = (Map) beans.get(key);
                    } else {
                        beans.put(key, rowBean);
                    }

                    // data keeps one entry per query row, duplicates included, and is used only
                    // for the OID log below.
                    data.add(rowBean);

                    // Rows whose parent is not among the loaded parent rows are kept in data but
                    // attached to nothing.
                    if (parentBeans != null) {
                        Object parentBean = parentBeans.get(parentKey);
                        if (parentBean != null) {
                            Collection rowBeans = (Collection) valuesByKeys.get(parentKey);
                            // The identity check stops a shared bean from being listed twice under
                            // one parent when duplicate rows repeat the same parent key.
                            boolean toAdd = true;
                            if (rowBeans != null && !rowBeans.isEmpty()) {
                                for (Iterator iterator = rowBeans.iterator(); iterator.hasNext();) {
                                    Object currentBean = iterator.next();
                                    if (currentBean == rowBean) {
                                        toAdd = false;
                                        break;
                                    }
                                }
                            }
                            if (toAdd) {
                                valuesByKeys.put(parentKey, rowBean);
                            }
                        }
                    }
                }

                logOIDs(new StringBuffer().append("LEVEL=").append(levelId).toString(), data, levelEntityId, localContext, this);

                // Update beans with current data
                for (Iterator it = valuesByKeys.keySet().iterator(); it.hasNext();) {
                    Object key = it.next();
                    Object[] values = ((Collection) valuesByKeys.get(key)).toArray();
                    Object parentBean = parentBeans.get(key);
                    // A positive limit cuts each parent's child list, e.g. five children with
                    // maxResults 3 keep the first three; 0 or -1 keeps all.
                    if (maxResults[i] > 0) {
                        values = ArrayUtils.subarray(values, 0, Math.min(maxResults[i], values.length));
                    }
                    // Properties are named after the level id, e.g. level "L2" sets "L2data" and
                    // "L2dataSize" on the parent row.
                    PropertyUtils.setProperty(parentBean, new StringBuffer().append(levelId).append("data").toString(), values);
                    PropertyUtils.setProperty(parentBean, new StringBuffer().append(levelId).append("dataSize").toString(), new Integer(values.length));
                }

                // Put data and key in current context for next levels
                for (int k = 0; k < keyAtts.size(); k++) {
                    // Published as levelId dot key attribute id, e.g. "L2.oid" mapped to the array
                    // of every row's oid, for the queries of deeper levels.
                    localContext.put(new StringBuffer().append(levelId).append('.').append(keyAtts.get(k)).toString(), keyAttrValues[k]);
                }
            }
            return unitBean;
        } catch (Throwable e) {
            logError("Could not execute service", e);
            throw new RTXException(e);
        } finally {
            commitAndClose(hbSession, true);
        }
    }

    private Map processRootLevel(PowerIndexUnitBean unitBean, Session hbSession, Map levelBeansByKey, Map pageContext,
            Map sessionContext) throws RTXException {
        // Copy the page context and compute the new sort criteria
        Map localContext = new HashMap(pageContext);
        // Must run before the root query, whose text expander reads the sort criteria from
        // rootSortHelper.
        rootSortHelper.computeNewSortCriteria(pageContext);

        if (!dataProviders[0].isEmptyPolicyApplicable(pageContext, sessionContext)) {
            String levelId = levelElems[0].attributeValue("id");
            String levelEntityId = levelElems[0].valueOf("Entity");

            Iterator resultIterator = dataProviders[0].iterate(hbSession, maxResults[0], pageContext, sessionContext);
            // The scroller turns the root iterator into the current block; pair.first holds its
            // rows, possibly null, and pair.second the scroller map.
            Pair pair = scrollerHelper.computeBlockData(resultIterator, pageContext, sessionContext);
            List data = pair.first != null ? (List) pair.first : ListUtils.EMPTY_LIST;
            Map scroller = (Map) pair.second;
            scrollerHelper.updateContext(data, scroller, unitBean, pageContext);

            Map beans = new HashMap();
            levelBeansByKey.put(levelId, beans);
            ModelService ms = getManager().getModelService();
            List keyAtts = ms.getKeyAttributeIds(levelEntityId);
            List keyFields = ms.toFieldNames(keyAtts);
            Object[][] keyAttrValues = new Object[keyAtts.size()][data.size()];
            for (int j = 0; j < data.size(); j++) {
                Map rowBean = (Map) data.get(j);
                List key = new ArrayList(keyAtts.size());
                for (int k = 0; k < keyAtts.size(); k++) {
                    Object keyAttrValue = rowBean.get(keyFields.get(k));
                    keyAttrValues[k][j] = keyAttrValue;
                    key.add(keyAttrValue);
                }

                // Unlike deeper levels, a later root row with an already seen key replaces the
                // earlier one in beans.
                beans.put(key, rowBean);
            }

            logOIDs(new StringBuffer().append("LEVEL=").append(levelId).toString(), data, levelEntityId, localContext, this);

            // Put data and key in current context for next levels
            for (int k = 0; k < keyAtts.size(); k++) {
                localContext.put(new StringBuffer().append(levelId).append('.').append(keyAtts.get(k)).toString(), keyAttrValues[k]);
            }

            unitBean.setData(data.toArray());
            unitBean.setDataSize(data.size());
            Map currentKeys = scrollerHelper.getCurrentKeys(pageContext, this);
            // getIndex gives -1 when no row matches, and getUnitBean retries the match on later
            // calls.
            unitBean.setCurrentIndex(scrollerHelper.getIndex(data.toArray(), currentKeys));
        } else {
            // Under the empty policy only the current index is set; data and dataSize stay as the
            // new bean holds them.
            unitBean.setCurrentIndex(-1);
        }

        // Update sort bean properties
        rootSortHelper.updateSortProperties(unitBean, pageContext);

        return localContext;
    }

    /**
     * Does nothing.
     */
    public void dispose() {
        return;
    }

}
