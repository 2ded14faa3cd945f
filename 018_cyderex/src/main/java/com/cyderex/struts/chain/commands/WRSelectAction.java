/*
 * Resolves the Struts action mapping for a request: a path that is configured directly is used as
 * is, and any other path is translated through the model (module id, data keywords, site view,
 * area) into a runtime service and mapped to "/page_<id>" or "/operation_<id>". A module context
 * taken from the request's "mc" attribute or parameter may add a suffix to that path, or else move
 * the old context to "smc" when the target service lies outside it. When nothing is found, or the
 * context is not a servlet one, the standard SelectAction takes over.
 */
package com.cyderex.struts.chain.commands;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.KeywordHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.chain.commands.servlet.SelectAction;
import org.apache.struts.chain.contexts.ActionContext;
import org.apache.struts.chain.contexts.ServletActionContext;
import org.apache.struts.config.ActionConfig;
import org.apache.struts.config.ModuleConfig;

public class WRSelectAction extends SelectAction {
    private static final String PAGE_PATH_PREFIX = "page_";
    private static final String OPERATION_PATH_PREFIX = "operation_";

    public boolean execute(ActionContext actionCtx) throws Exception {
        if (actionCtx instanceof ServletActionContext) {
            ServletActionContext context = (ServletActionContext) actionCtx;
            ActionConfig actionConfig = processRequest(getPath(context), 
                                                       context);
            if (actionConfig != null) {
                // Returning false lets the chain go on with the action config now set.
                actionCtx.setActionConfig(actionConfig);
                return false;
            }
        }
        return super.execute(actionCtx);
    }
  
    protected ActionConfig processRequest(String path, 
                                          ServletActionContext context) throws Exception {
        // Get RTX Manager
        RTXManager rtx = (RTXManager) context.getApplicationScope().get("com.cyderex.struts.RTX");
        
        // Look for matching configuration info
        ModuleConfig moduleConfig = context.getModuleConfig();
        ActionConfig actionConfig = moduleConfig.findActionConfig(path);
        
        // Handle special case of module context for the specified module and page
        ModuleContext moduleContext = computeModuleContext(context.getRequest(), rtx);
        if (actionConfig != null) {
            if (moduleContext == null) {
                // For a directly matched action with no context in the request, the context is
                // derived from the action's form-bean name.
                computeModuleContext(context.getRequest(), actionConfig, rtx);
            }
            return actionConfig;
        } else {
            // Get model service
            ModelService ms = rtx.getModelService();
            
            path=StringUtils.removeStart(path, "/");
            
            // If the path is known to the model as a module key, it is replaced by the module id;
            // an empty result keeps the path.
            String moduleId =ms.getModuleId(path);
            path=StringUtils.defaultIfEmpty(moduleId, path);
            
            KeywordHelper keywordHelper = ms.getKeywordHelper();
            // Data keywords are stored as a request attribute and stripped from the path, and the
            // module id lookup is then repeated on what remains.
            if(keywordHelper!=null){
                String dataKeywords = keywordHelper.extractDataKeywords(path);
                if(!StringUtils.isBlank(dataKeywords)){
                    context.getRequest().setAttribute("com.cyderex.struts.DATA_KEYWORDS", dataKeywords);
                }
                path=ms.getKeywordHelper().extractRequestPath(path);
            }
            
            moduleId =ms.getModuleId(path);
            path=StringUtils.defaultIfEmpty(moduleId, path);
            
            
            // Find the actual service path
            if (ms.isSiteView(path)) {
                String areaPath = ms.getHomePageBySiteView(path);
                if (areaPath == null) {
                    throw new RTXException("Missing home page for site view '" + 
                                           ms.getSiteViewProperty(path, "name") + " [" + path +
                                           "]'");
                }
                path = areaPath;
            } else if (ms.isArea(path)) {
                String areaPath = ms.getDefaultPageByArea(path);
                if (areaPath == null) {
                    throw new RTXException("Missing default page for are '" + 
                                           ms.getAreaProperty(path, "name") + " [" + path +
                                           "]'");
                }
                path = areaPath;
            }
            
            // Get RTX service for the request path
            if (!rtx.serviceExists(path)) {
                throw new RTXException("No runtime service found for the requested path '" + 
                                       path + "'").addHint("Check the request URL");
            }
            RTXService service = rtx.getService(path);
            
            // Set final path depending on service type
            if (service instanceof RTXPageService) {
                // Pages and operation units get prefixed names matching their action mappings; any
                // other service type keeps its path.
                path = PAGE_PATH_PREFIX + service.getId();
            } else if (service instanceof RTXOperationUnitService) {
                path = OPERATION_PATH_PREFIX + service.getId();
            }
            
            // Handle special case of module context
            if (moduleContext != null ) {
                // When the service falls outside the current module context, the old context moves
                // to "smc" and "mc" becomes empty, and the path gets no suffix.
                if (moduleContext.contextChanged(service)) {
                    context.getRequest().setAttribute("smc", moduleContext);
                    context.getRequest().setAttribute("mc", ModuleContext.provideEmpty());
                } else {
                    path = path + moduleContext.getJspPageContextSuffix();
                }
            }
            
            // Find action and return it
            if (!path.startsWith("/")) {
                path = '/' + path;
            }
            // May yield null, in which case execute falls back to the standard lookup.
            actionConfig = context.getModuleConfig().findActionConfig(path);
        }
        return actionConfig;
    }
    
    /**
     * The request attribute wins over the parameter, and any non-null value is stored back as a
     * ModuleContext so later calls reuse the same object; null is returned when neither is
     * present.
     */
    protected ModuleContext computeModuleContext(HttpServletRequest request, 
                                                 RTXManager rtx) throws RTXException {
        Object value = request.getAttribute("mc");
        if (value == null) {
            value = request.getParameter("mc");
        }
        if (value instanceof ModuleContext) {
            request.setAttribute("mc", value);
            return (ModuleContext) value;
        } 
        if (value != null) {
            ModuleContext mc = ModuleContext.provideNew(value.toString(), rtx);
            request.setAttribute("mc", mc);
            return mc;
        } 
        return null;
    }
    
    protected ModuleContext computeModuleContext(HttpServletRequest request, 
                                                 ActionConfig actionConfig, 
                                                 RTXManager rtx) throws RTXException {
        // The text after the first underscore, minus a trailing "FormBean", names the context:
        // "page_p1FormBean" gives "p1" and "a_b_cFormBean" gives "b_c". A name that starts with or
        // lacks an underscore yields null.
        String name = actionConfig.getName();
        if (name != null) {
            int sepIndex = name.indexOf("_");
            if (sepIndex > 0) {
                String mcSuffix = StringUtils.removeEnd(name.substring(sepIndex + 1), "FormBean");
                ModuleContext mc = ModuleContext.provideNew(mcSuffix, rtx);
                request.setAttribute("mc", mc);
                return mc;
            }
        }
        return null;
    }
}
