/*
 * Runs a configured selector query on one entity and exposes the chosen attribute values as
 * per-attribute arrays in a bean. The constructor reads the entity, selector, sort attributes,
 * selected attributes, row limit and distinct fields from the descriptor. Both execute and
 * computeParameterValue go through getUnitBean, which caches the bean in the local context under
 * '_' plus the unit id. createUnitBean evaluates the selector, drops duplicates when distinct
 * fields are set, and turns the rows into column arrays.
 */
package com.cyderex.units.utility.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
import com.cyderex.units.utility.rtx.SelectorUnitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

@SuppressWarnings("unchecked")
public class SelectorUnitService extends AbstractVDBService
	implements RTXCachedContentUnitService, RTXOperationUnitService {

	protected String entityId;
	/**
	 * Falls back to -1 when MaxResults is not a number.
	 */
	protected int maxResults; 
	/**
	 * Attribute paths in SelectAttributes order; the arrays put into the bean follow this order.
	 */
	private List outputIds; 
	protected Selector selector;	
    protected Comparator rowComparator;
    protected SelectorUnitHelper unitHelper = new SelectorUnitHelper(this);
    protected List distinctFieldNames;

	public SelectorUnitService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);
		outputIds = new ArrayList();
	
		entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
		selector = new Selector(descr.element("Selector"), entityId, this);
		rowComparator = createComparator(descr.elements("SortAttribute"));
		Element selecAttributesElem = DescriptorHelper.getChild(descr, "SelectAttributes", false, this);
	    // The value is split on "|", so "name|address.city" gives the two ids "name" and
	    // "address.city".
	    outputIds.addAll(Arrays.asList(StringUtils.split(selecAttributesElem.valueOf("."), "|")));
		maxResults = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "MaxResults", true, this), -1);
		
		distinctFieldNames = getDistinctFieldNames(descr);
		
	}

	public Object computeParameterValue(String outputParamName, Map pageContext,
			Map sessionContext) throws RTXException {

		Object unitBean = getUnitBean(pageContext,sessionContext);
		return unitHelper.computeParameterValue(unitBean, outputParamName, pageContext, sessionContext);
	}

	public Object execute(Map localContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(localContext,sessionContext);
	}

	protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException{
	    Object unitBean = localContext.get('_' + getId());
	    
	    // The cached bean is rebuilt when there is none yet or when an operation is running, so
	    // operations always see fresh data.
	    if (unitBean == null || Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))){
	        unitBean = createUnitBean(localContext, sessionContext);
	    } else {
	        int dataSize = ((Integer)BeanHelper.getBeanProperty(unitBean, "dataSize", this)).intValue();
	        // A cached bean with no rows is rebuilt rather than reused, since the empty result may
	        // have come from the empty policy.
	        if (dataSize == 0){
	            unitBean = createUnitBean(localContext, sessionContext);
	        }
	    }
	    localContext.put('_' + getId(), unitBean);
	    return unitBean;
	}
	
	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException{
	    
	    
	    ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
	    
	    // When the empty policy applies, the bean holds only dataSize 0 and no arrays.
	    if (selector.isEmptyPolicyApplicable(localContext, sessionContext)){
	        bean.put("dataSize", NumberUtils.INTEGER_ZERO);
	        return bean;
	    }
	    
	    try{
	        ModelService ms = getManager().getModelService();
		    List data = selector.evaluate(localContext, sessionContext, maxResults, rowComparator, this);
		    if(distinctFieldNames != null){
		    	removeDuplicates(data, distinctFieldNames);
		    }
			logOIDs("",data, entityId, localContext, this);
			List arrays = BeanHelper.toArrays(ms.toFieldNames(outputIds, "."), data.toArray(), this);
			// Index i of arrays is read as the column for outputIds index i.
			for (int i=0; i<outputIds.size(); i++){
			    Object[] values = (Object[])arrays.get(i);
			    String outId = (String)outputIds.get(i);
			    // Dots become underscores in the key, so "address.city" is stored as
			    // "address_cityArray".
			    bean.put(StringUtils.replace(outId,".","_") + "Array", values);
			}
			bean.put("dataSize", new Integer(data.size()));
	    }catch(Throwable e){
	        logError("Unable to execute the selector unit service", e);
	        // Inside an operation, a failure returns a bean built with false instead of throwing.
	        if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))){
	            return new ExtendedOperationUnitBean(false);
	        }
	        throw new RTXException(e);
	    }
	    
	    
	    return bean;	
		
		
	}
	

	public void dispose() {
	}
}
