/*
 * Runs a module instance unit in one of three ways: it returns a plain success bean, delegates to
 * a module operation service, or steers flow into a module through its input collector. The
 * constructor reads the Module child, and only when that child exists are the module id, layout
 * flag, input collector and input parameters set. getUnitBean caches the result in the local
 * context under the underscore-prefixed id, and rebuilds it when absent or while an operation
 * runs. On the collector path, a first call pushes a new ModuleContext and forwards to the input
 * collector. A later call finds the bean a collector stored for this id and turns its collector
 * code into the result code.
 */
package com.cyderex.units.module.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Implements rtx runtime execution for an Module Instance unit.
 * 
 *
 */
public class ModuleInstanceUnitService extends AbstractService implements
        RTXOperationUnitService, RTXCachedContentUnitService {

    /**
     * Parameter names to copy into plain context keys; they stay null when the descriptor has no
     * Module child.
     */
    private List inputParameters;
    private String inputCollectorId;
    private String moduleId;
    private RTXService moduleService;
    private boolean singleLayout;

    /**
     * Create a new instance.
     * 
     * @param id
     * @param mgr
     * @param descr
     * @throws RTXException
     */
    public ModuleInstanceUnitService(
        String id,
        RTXManager mgr,
        final Element descr)
    throws RTXException {
        super(id, mgr, descr);
        Element module = DescriptorHelper.getChild(descr, "Module", false, this);
        if ( module != null ){
            this.moduleId = module.getText();
            if ( "true".equals(module.attributeValue("operation") ) ){
                // Looked up only when operation is "true"; otherwise createUnitBean takes the
                // input collector path, if one is given.
                this.moduleService = mgr.getService(moduleId);
            }
            this.singleLayout = "true".equals(module.attributeValue("singleLayout"));
            this.inputCollectorId = DescriptorHelper.getChildValue(descr, "InputCollectorId", false, this);
            this.inputParameters = DescriptorHelper.getChildValues(descr, "InputParameter", false, this);
        }
    }
    
    /**
     * @return the referenced module id
     */
    public final String getModuleId(){
        return moduleId;
    }
    
    
    /**
     * @return <code>true</code> if the module instance is using a single layout
     */
    public final boolean isSingleLayoutModule(){
    	return singleLayout;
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
        return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
    }

    /**
     * @see com.cyderex.rtx.RTXOperationUnitService#execute(java.util.Map,
     *      java.util.Map)
     */
    public Object execute(Map localContext, Map sessionContext) throws RTXException {
        return getUnitBean(localContext, sessionContext);
    }

    /**
     * Create or extracts from the local context the Module Instance unit bean.
     * 
     * @param localContext
     * @param sessionContext
     * @return a module instance or operation bean according to the mapped
     *         operation
     * @throws RTXException
     */
    protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
        Object unitBean = localContext.get('_' + getId());
        // Unlike the collector service, a bean rebuilt inside an operation is still written back
        // to the cache below.
        if ( unitBean == null || Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION")) ) {
            unitBean = createUnitBean(localContext, sessionContext);
        }
        localContext.put('_' + getId(), unitBean);
        return unitBean;
    }
    
    /**
     * Creates the Module Instance unit bean.
     * @param localContext
     * @param sessionContext
     * @return the Module Instance unit bean
     * @throws RTXException
     */
    public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
        // No module configured, so the unit just reports success.
        if ( StringUtils.isBlank(moduleId) ){
            BasicOperationUnitBean bean = new BasicOperationUnitBean();
            bean.setResultCode("success");
            return bean;
        } else if (moduleService != null) {
            for( Iterator it = inputParameters.iterator(); it.hasNext(); ){
                String parId = (String)it.next();
                // Copies values qualified by this unit's id into plain keys in the caller's map,
                // e.g. "mi.p" to "p" for unit "mi"; a missing qualified value writes null.
                localContext.put(parId, localContext.get(getId() + '.' + parId));
            }
            
            if ( !Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION")) ) {
                // Outside an operation the module runs in a new local context made from the
                // current one, after the parameter copy above.
                localContext = ContextFactory.createNewLocalContext(localContext);
            }
            return ((RTXOperationUnitService)moduleService).execute(localContext, sessionContext);
        } else if(inputCollectorId!=null) {
            //flow to module start
            ModuleContext mc = (ModuleContext)localContext.get("mc");
            BasicOperationUnitBean bean = new BasicOperationUnitBean();
            
            // Removing the stored result consumes it, so the next call without a collector result
            // enters the module again.
            ModuleResultBean collectorBean = (ModuleResultBean)localContext.remove(getId() + ModuleResultBean.RESULT_BEAN_KEY_SUFFIX);
            if(collectorBean!=null) {
                String resultCollectorCode = collectorBean.getResultCollectorCode();
                // Only codes with a dot after their first character, such as "success.c1", are
                // matched against outgoing links; others are set unchanged.
                if(resultCollectorCode!=null && resultCollectorCode.indexOf(".")>0) {
                    String primaryOutgoingLink = getManager().getOperationContextService(getId()).getPrimaryOutgoingLink(resultCollectorCode);
                    if(primaryOutgoingLink==null) {
                        // When no link matches the full code, retry with the part before the first
                        // dot, e.g. "success.c1" becomes "success".
                        resultCollectorCode = StringUtils.substringBefore(resultCollectorCode, ".");
                        primaryOutgoingLink = getManager().getOperationContextService(getId()).getPrimaryOutgoingLink(resultCollectorCode);
                    }
                    // A matching link means flow leaves the module, so the module context pushed
                    // on entry is popped.
                    if(primaryOutgoingLink!=null && mc!=null) {
                        mc.removeLast();
                    }
                }
                collectorBean.setResultCode(resultCollectorCode);
                return collectorBean;
            }
            
            // No collector result yet: push a new module context and publish it both in the local
            // context and thread-locally before forwarding.
            mc = ModuleContext.provideNew(mc, this);
            localContext.put("mc", mc);
            ThreadLocalContext.setValue("mc", mc);
            
            if(inputParameters!=null) {
                for( Iterator it = inputParameters.iterator(); it.hasNext(); ){
                    String parId = (String)it.next();
                    localContext.put(parId, localContext.get(getId() + '.' + parId));
                }
            }
            
            // E.g. input collector "c0" gives "forward.c0".
            bean.setResultCode("forward." + inputCollectorId);
            return bean;
            
        }
        // Reached when a module id is set but neither an operation service nor an input collector
        // is; getUnitBean then caches null.
        return null;
    }
}
