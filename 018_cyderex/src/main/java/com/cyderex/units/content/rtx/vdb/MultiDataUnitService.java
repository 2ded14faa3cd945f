/*
 * Builds a content bean for one entity that holds the selected rows plus one value array per
 * configured output attribute, and caches it in the page context. The constructor parses the
 * entity, selector, sort order, row limit, distinct fields and the pipe-separated output attribute
 * list from the descriptor. The execute and computeParameterValue methods both go through
 * getUnitBean, which only reuses a cached bean that has data. When that is not the case,
 * getUnitBean calls createUnitBean to run the query again. MultiDataUnitHelper reads output
 * parameter values from that bean.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.units.content.rtx.MultiDataUnitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class MultiDataUnitService extends AbstractVDBService implements RTXCachedContentUnitService {

	
	protected String entityId;
	protected int maxResults;
	protected Selector selector;
	protected Comparator rowComparator;
	protected MultiDataUnitHelper unitHelper = new MultiDataUnitHelper(this);
	/**
	 * Output attribute ids in descriptor order; the column arrays built in createUnitBean follow
	 * the same order.
	 */
	private List outputIds = new ArrayList();
	protected List distinctFieldNames;
		
	public MultiDataUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		selector = new Selector(descr.element("Selector"), entityId, this);
		rowComparator = createComparator(descr.elements("SortAttribute"));
		Element selecAttributesElem = DescriptorHelper.getChild(descr, "SelectAttributes", false, this);		
		// The SelectAttributes text is split on "|", so "name|author.name" yields the ids "name"
		// and "author.name"; the split drops empty tokens.
		outputIds.addAll(Arrays.asList(StringUtils.split(selecAttributesElem.valueOf("."), "|")));		
		maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MaxResults", true, this), -1);
		distinctFieldNames = getDistinctFieldNames(descr);
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXContentUnitService#computeParameterValue(java.lang.String, java.util.Map, java.util.Map)
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return unitHelper.computeParameterValue(unitBean, outputParamName, pageContext, sessionContext);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXContentUnitService#execute(java.util.Map, java.util.Map)
	 */
	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		return getUnitBean(pageContext, sessionContext);
	}
	
	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = pageContext.get('_' + getId());
		if (unitBean == null) {
			unitBean = createUnitBean(pageContext, sessionContext);
		}else{
			// A cached bean whose dataSize is 0 is not reused: the query runs again on each call
			// until it returns rows.
			int dataSize =((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
			if(dataSize==0){
				unitBean = createUnitBean(pageContext, sessionContext);
			}
		}
		pageContext.put('_' + getId(), unitBean);
		return unitBean;
	}
			
	/**
	 * @see com.cyderex.rtx.RTXCachedContentUnitService#createUnitBean(Map, Map)
	 */
	public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
	
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
				
		// Evaluate the empty data policy
		if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) return bean;		
						
		try {
			ModelService ms = getManager().getModelService();
			List data = selector.evaluate(pageContext, sessionContext, maxResults, rowComparator, this);
			// Remove duplicates
			if (distinctFieldNames != null)
				removeDuplicates(data, distinctFieldNames);
			logOIDs("", data, entityId, pageContext, this);			
			// The rows are stored as an array here, unlike the list kept by the other index units.
			bean.setData(data.toArray());
			bean.setDataSize(data.size());
			
			// One array of values is built per output field from the row array, and arrays.get(i)
			// is read as the column for outputIds.get(i), so both lists must stay in the same
			// order.
			List arrays = BeanHelper.toArrays(ms.toFieldNames(outputIds, "."), data.toArray(), this);			
			for (int i = 0; i < outputIds.size(); i++) {
				Object[] values = (Object[]) arrays.get(i);
	
				String outId = (String) outputIds.get(i);
				// Dots in an id become underscores and "Array" is appended, so "author.name" is
				// published under the key "author_nameArray".
				bean.put(StringUtils.replace(outId, ".", "_") + "Array", values);					
			}									
			
			return bean;
		}catch (Throwable e) {
			// Any failure, including errors that are not exceptions, is logged and rethrown
			// wrapped in RTXException.
			logError("Could not execute service", e);
			throw new RTXException(e);
		}		
	}

	
	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}
	
}
