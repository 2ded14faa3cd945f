/*
 * Builds the result bean of a collector unit from the parameters listed in its descriptor, fills
 * each one from the local context or from a fallback value, and stamps the bean with a result code
 * and the collector id. execute and computeParameterValue both go through getUnitBean. getUnitBean
 * caches the bean in the local context under the unit id prefixed with an underscore, except while
 * an operation runs, when it builds a fresh bean on each call. When jumping to a module instance
 * is on and a module context is present, the bean's result code is turned into a forward to the
 * last module instance. The bean is also stored where that instance's service removes it.
 */
package com.cyderex.units.module.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Implements rtx runtime execution for an Collector unit.
 * 
 */
public class CollectorUnitService extends AbstractService implements RTXOperationUnitService, RTXCachedContentUnitService {
	
    /**
     * <b>collectorId</b> : bean property holding the collector unit identifier.
     */
    public static final String COLLECTOR_ID_PROPERTY = "collectorId"; 

	/**
	 * Descriptor ResultCode, or "success" when it is absent or empty; it also becomes the
	 * collector part of the code handed back to a module instance.
	 */
	private String resultCode;
	private List parameters;
	/**
	 * True only when the JumpToModuleInstance text is exactly "true"; any other text, or no
	 * element, leaves it false.
	 */
	private boolean jumpToModuleInstance;
	
	/**
	 * Create a new instance.
	 * @param id
	 * @param mgr
	 * @param descr
	 * @throws RTXException
	 */
	public CollectorUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		resultCode = DescriptorHelper.getChildValue(descr, "ResultCode", false, this);
		resultCode = StringUtils.defaultIfEmpty(resultCode, "success");
		jumpToModuleInstance = "true".equals(DescriptorHelper.getChildValue(descr, "JumpToModuleInstance", false, this));
		parameters = new ArrayList();
		for( Iterator it = DescriptorHelper.getChildren(
				descr, "Parameter", false, this).iterator(); it.hasNext(); ){
			// Each Parameter element becomes one Parameter, and descriptor order is kept, so later
			// entries overwrite earlier ones that share a key.
			parameters.add(new Parameter((Element)it.next()));
		}
	}
	
	/**
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see com.cyderex.rtx.RTXOperationUnitService#computeParameterValue(java.lang.String, java.util.Map, java.util.Map)
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean = getUnitBean(pageContext, sessionContext);
		// Reads the property from the same bean that execute returns, so outputs read outside an
		// operation come from the cached bean.
		return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
	}

	/**
	 * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map, java.util.Map)
	 */
	public Object execute(Map localContext, Map sessionContext) throws RTXException {
		return getUnitBean(localContext, sessionContext);
	}

	/**
	 * Create or extracts from the local context the Collector unit bean.
	 * @param localContext
	 * @param sessionContext
	 * @return the Collector unit bean
	 * @throws RTXException
	 */
	protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
		// Inside an operation the cache is neither read nor written.
		if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))){
			return createUnitBean(localContext, sessionContext);
		}
		// The cache key is the id with an underscore in front, e.g. id "c1" gives "_c1".
		Object unitBean = localContext.get('_' + getId());
		if ( unitBean == null ){
			unitBean = createUnitBean(localContext, sessionContext);
			localContext.put('_' + getId(), unitBean);
		}
		return unitBean;
	}
	
	/**
	 * Creates the Collector unit bean.
	 * @param localContext
	 * @param sessionContext
	 * @return the Collector unit bean
	 * @throws RTXException
	 */
	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
		ModuleResultBean bean = new ModuleResultBean();
		for( Iterator it = parameters.iterator(); it.hasNext(); ){
			Parameter parameter = (Parameter)it.next();
			Object parameterValue = localContext.get(parameter.id);
			// The fallback replaces the context value only when that value is null or an empty
			// string, e.g. context "" with value "x" gives "x"; with no fallback, a missing value
			// is stored as null.
			if ( parameter.value != null && BeanHelper.isNullOrEmptyString(parameterValue) ){
				parameterValue = parameter.value;
			}
			// Stored under both id and name so either key reads the same value; when name
			// defaulted to id, the second put simply overwrites the first.
			bean.put(parameter.id, parameterValue);
			bean.put(parameter.name, parameterValue);
			if (getLog().isDebugEnabled() ){
				logDebug(parameter.toString() + "=" + ArrayUtils.toString(BeanHelper.asString(parameterValue)));
			}
		}
		
		bean.setResultCode(resultCode);
		bean.put(COLLECTOR_ID_PROPERTY, getId());
		if(jumpToModuleInstance) {
			ModuleContext mc = (ModuleContext)localContext.get("mc");
			if(mc!=null) {
				// E.g. last id "m1" gives result code "forward.m1", while the collector code keeps
				// the configured code, e.g. "success.c1" for collector "c1".
				bean.setResultCode("forward."+mc.lastId());
				bean.setResultCollectorCode(resultCode, this.getId());
				// Stored under e.g. "m1.RESULT_BEAN", the key that module instance's
				// createUnitBean removes and returns.
				localContext.put(mc.lastId() + ModuleResultBean.RESULT_BEAN_KEY_SUFFIX, bean);
			}
		}
		
		return bean;
	}
	
	/**
	 * The element text is the id; name is the name attribute, or the text when that is empty;
	 * value is the value attribute, or null when that is empty.
	 */
	private static class Parameter {
		public final String id;
		public final String name;
		public final String value;
		
		public Parameter(Element element) {
			id = element.getText();
			name = StringUtils.defaultIfEmpty(
					element.valueOf("@name"), element.getText());
			value = StringUtils.defaultIfEmpty(
					element.valueOf("@value"), null);
		}
		
		public String toString(){
			return name + "[id:"+id+"][value:"+value+"]";
		}
	}

}
