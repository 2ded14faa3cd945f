package com.cyderex.struts;

import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.struts.validation.ErrorMessage;
import com.cyderex.struts.validation.FormValidator;
import com.cyderex.struts.validation.ValidationContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorActionForm;
import org.apache.struts.validator.Resources;

/**
 * Form bean class that is hosted in an RTX page internal unit. Given that
 * several operation units of the same page can transmit data to the page, the
 * approach used to solve this design problem is to use a collection of fields
 * instead of a set of POJOs. All the field defined during the IDE design time
 * are here collected in a map. Each operation unit will populate only the
 * required subset of fields.
 */
public class WRPageFormBean extends DynaValidatorActionForm {
	private static final long serialVersionUID = -7351385983687500498L;

	/**
	 * Log entity
	 */
	private static Log log = LogFactory.getLog(WRPageFormBean.class);

    /**
     * The contextual field map.
     */
    private Map formContext = new HashMap();

    /**
     * {@inheritDoc}
     * @see org.apache.struts.validator.ValidatorForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
    	// Validation always yields a non-null ActionErrors; any failure escapes only as
    	// FormValidationException.
    	if (log.isDebugEnabled()) {
    		log.debug(LogHelper.getQualifier() +"Validating form bean");
    	}
        ActionErrors modifiableErrors = new ActionErrors();

        try {
            String linkId = this.getHttpRequestHelper().getNavigatedLinkId(request);
            
            // Without a navigated link there is nothing to validate against, so the request fails
            // with a global error. The "link" attribute is set to "validation-failed" to route it
            // to the failure path.
            if (StringUtils.isBlank(linkId)) {
                log.error(LogHelper.getQualifier()+"Unrecognized pressed button, the request parameter/attribute named 'button:<linkId>' is missing");
                modifiableErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.button.not.pressed"));
                request.setAttribute("link", "validation-failed");
                return modifiableErrors;
            }

            // Get the page service id and the mp one
            ModuleContext moduleContext = this.getModuleContext(request);
     
            
            // The master page service may be null, in which case mPageId is null and only the
            // page's own rules apply.
            RTXPageService pageService = this.getPageService(mapping);
            String pageId = pageService.getId();
            RTXPageService mPageService = pageService.getMasterPageService(moduleContext);
            String mPageId = mPageService != null ? mPageService.getId() : null;
            
            // Fire validation
            ValidationContext validationContext = new ValidationContext(linkId, this, pageId, mPageId, modifiableErrors, request, this.getServlet().getServletContext());
            // Model-driven validation runs first; its errors are then copied into the Struts
            // errors under each error's own "ERROR_KEY".
            FormValidator.validate(validationContext);
            
            // Collect Errors
            for (Iterator iter = validationContext.getForm().getValidationErrors().iterator(); iter.hasNext();) {
            	ValidationError vError = (ValidationError) iter.next();
            	modifiableErrors.add((String)vError.get("ERROR_KEY"), new ErrorMessage(vError, request));
            }
            
            // The commons-validator rules run only if the model checks passed and the validator
            // resources are registered in the servlet context. They run for the page's form set
            // and then for the master page's, e.g. page "page1" uses "page1FormBean".
            if (modifiableErrors.isEmpty()) {
                ServletContext servletContext = this.getServlet().getServletContext();
                if (servletContext.getAttribute("org.apache.commons.validator.VALIDATOR_RESOURCES") != null) {
                	String mapId = pageId + "FormBean";
                	Resources.initValidator(mapId, this, servletContext, request, modifiableErrors, 0).validate();
                	if (mPageService != null) {
                    	mapId = mPageService.getId() + "FormBean";
                    	Resources.initValidator(mapId, this, servletContext, request, modifiableErrors, 0).validate();
                	}
                }
            }
            
            // Checked even when other errors exist, so an oversized upload is always reported.
            this.checkUploadSizeExceded(mapping, request, modifiableErrors);

            // Any error, from either validator or the upload check, marks the request as
            // "validation-failed" before returning.
            if (!modifiableErrors.isEmpty()) {
                request.setAttribute("link", "validation-failed");
                if (log.isDebugEnabled()) {
                	log.debug(LogHelper.getQualifier()+"Form validation failed for link: " + linkId);
                	log.debug(LogHelper.getQualifier()+"Validation errors: " + modifiableErrors.toString());
                }
                return modifiableErrors;
            }
        	if (log.isDebugEnabled()) {
        		log.debug(LogHelper.getQualifier()+"Form validation succeeded for link: " + linkId);
        	}
            
            return modifiableErrors;
            
        } catch (Throwable e) {
            // Every Throwable, runtime errors included, is logged and rethrown wrapped together
            // with this bean.
            String errorMsg = "Validation Exception: " + e.getMessage(); 
            log.error(LogHelper.getQualifier()+errorMsg, e);
            throw new FormValidationException(this, e);
        }
    }
    
    /**
     * Generate a request-size exceeded validation error. 
     */
	private void checkUploadSizeExceded(ActionMapping mapping, HttpServletRequest request, ActionErrors modifiableErrors) {
    	// Only an attribute equal to Boolean.TRUE counts as exceeded; a missing attribute or any
    	// other value adds no error.
    	Object b = request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
    	if (Boolean.TRUE.equals(b)) {
    		String maxSize = mapping.getModuleConfig().getControllerConfig().getMaxFileSize();
    		ActionMessage msg = new ActionMessage("error.uploadsize.exceded", maxSize);
	    	modifiableErrors.add(ActionErrors.GLOBAL_MESSAGE, msg);
	    	log.error(LogHelper.getQualifier()+"The maximum upload file size has been exceded: " + "request-size=" + request.getContentLength() + " > max-size=" + maxSize);
    	}
	}
	
    /**
     * Resets the form fields of all the form-based units reachable from the
     * navigated link.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request, Map formParameters) {
        try {
            String linkId = this.getHttpRequestHelper().getNavigatedLinkId(request);
            
            if (StringUtils.isBlank(linkId)) {
                return;
            }

            // Form units read the page id under this key, e.g. mapping name "page1FormBean" gives
            // "page1".
            formParameters.put("com.cyderex.rtx.PAGE", StringUtils.removeEnd(mapping.getName(), "FormBean"));

            Set formUnits = this.getFormBasedUnits(mapping, request, linkId);
            for (Iterator iter = formUnits.iterator(); iter.hasNext();) {
                RTXFormUnitService formUnitService = (RTXFormUnitService) iter.next();
                
                // A failing unit is logged and skipped so the remaining units are still reset. The
                // outer catch means reset never throws.
                try {
                    formUnitService.resetFormFields(this, formParameters, linkId);
                } catch (Throwable e) {
                	formUnitService.logError("Unable to reset the form bean", e);
                }
            }
        } catch (Throwable e) {
        	// ignore exception
        }
    }

    /**
     * Lets all the form-based units reachable from the navigated link process
     * the populated form bean.
     */
    public void postPopulate(ActionMapping mapping, HttpServletRequest request, Map formParameters) {
        try {
            String linkId = this.getHttpRequestHelper().getNavigatedLinkId(request);

            if (StringUtils.isBlank(linkId)) {
                return;
            }

            formParameters.put("com.cyderex.rtx.PAGE", StringUtils.removeEnd(mapping.getName(), "FormBean"));

            Set formUnits = this.getFormBasedUnits(mapping, request, linkId);
            for (Iterator iter = formUnits.iterator(); iter.hasNext();) {
                RTXFormUnitService formUnitService = (RTXFormUnitService) iter.next();
                
                // As in reset, one unit's failure does not stop the others, and nothing is thrown
                // to the caller.
                try {
                    formUnitService.postPopulate(this, formParameters, linkId);
                } catch (Throwable e) {
                    formUnitService.logError("Unable to postPopulate the form bean", e);
                }
            }
        } catch (Throwable e) {
        	// ignore exception
        }
    }
    
    /**
     * Retrieves a set of service ids considering all the form-based units that
     * can set the form context parameters.
     * 
     * @param mapping
     *            the action mapping
     * @param request
     *            the HTTP request
     * @param linkId
     *            the incoming link
     * @return a set of RTXService
     */
	private Set getFormBasedUnits(ActionMapping mapping, HttpServletRequest request, String linkId) {
        // A set, so a unit reached through several links is processed once.
        Set set = new HashSet();
        
        try {
            RTXManager manager = this.getRTXManager();
            RTXLinkService linkService = manager.getLinkService(linkId);
            RTXLinkInfo linkInfo = linkService.getLinkInfo();
     
            RTXService rtxService = manager.getService(linkInfo.getSourceId());
            // The link's source unit is collected when it is a form unit.
            if (rtxService instanceof RTXFormUnitService) {
                if (rtxService instanceof RTXDynamicFormUnitService && ((RTXDynamicFormUnitService) rtxService).isFormBased()) {
                    set.add(rtxService);
                } else {
                    set.add(rtxService);
                }
            }

            String targetId = linkInfo.getTargetId();
            
            rtxService = manager.getService(targetId);
            // When the link targets an operation unit, form units feeding it through secondary
            // links are included too. Only links whose source page is this page or its master page
            // count.
            if (rtxService instanceof RTXOperationUnitService) {
            	RTXPageService pageService = this.getPageService(mapping);
                RTXPageService mpageService = pageService.getMasterPageService(this.getModuleContext(request));
                String pageId = pageService != null ? pageService.getId() : null;
                String mpageId = mpageService != null ? mpageService.getId() : null;
                List secondaryLinkIds = manager.getOperationContextService(targetId).getSecondaryIncomingLinkIds();
                for (Iterator i = secondaryLinkIds.iterator(); i.hasNext();) {
					String secondaryLinkId = (String) i.next();
                    RTXLinkInfo secondaryLinkInfo = manager.getLinkService(secondaryLinkId).getLinkInfo();
                    String linkSourcePage = secondaryLinkInfo.getSourcePage();
                    // Links with no source page, or coming from other pages, are skipped.
                    if (linkSourcePage == null || !(linkSourcePage.equals(pageId) || linkSourcePage.equals(mpageId))) {
                    	continue;
                    }
                    
                    rtxService = manager.getService(secondaryLinkInfo.getSourceId());
                    if (rtxService instanceof RTXFormUnitService) {
                        if (rtxService instanceof RTXDynamicFormUnitService && ((RTXDynamicFormUnitService) rtxService).isFormBased()) {
                            set.add(rtxService);
                        } else {
                            set.add(rtxService);
                        }
                    }
                }
            }

        } catch (Throwable e) {
            // Prepared also to missing link case
        }
        
        return set;
    }
    
	/**
	 * Try to take the pre-created module context from the request. If it's not there create it.
	 * @param request
	 * @return The module context.
	 * @throws RTXException
	 */
    protected ModuleContext getModuleContext(HttpServletRequest request) throws RTXException {

    	String mcStr = BeanHelper.asString(request.getAttribute("mc"));
    	if (mcStr == null) {
    		mcStr = BeanHelper.asString(request.getParameter("mc"));
    	}
    	
    	// A request attribute takes precedence over a request parameter of the same name.
    	Object mcObj = request.getAttribute("mc");
    	if (mcObj == null) {
    		mcObj = request.getParameter("mc");
    	}
        
    	// The module context is missing, ignore it
        if (mcObj == null) {
            // Returns null when neither is present; callers then get no master page.
            request.setAttribute("mc", null);
            return null;
        }
        
        // the 'mc' parameter is not a String instance, it has been already created
        if (mcObj instanceof ModuleContext) {
            // An already built context is reused as is.
            request.setAttribute("mc", mcObj);
            return (ModuleContext) mcObj;
        }
        
        // Retrieve the module context
        mcObj = ModuleContext.provideNew(mcObj.toString(), this.getRTXManager());
        request.setAttribute("mc", mcObj);
        return (ModuleContext) mcObj;
	}
    
    /**
     * Returns the related RTX manager object.
     *
     * @return  the related RTX manager object
     */
    private RTXManager getRTXManager() {
        return (RTXManager) this.getServlet().getServletContext().getAttribute("com.cyderex.struts.RTX");
    }
    
    /**
     * Returns the page service whose id is derived from the form bean name of the mapping.
     * @param mapping the action mapping
     * @return the page service
     */
    private RTXPageService getPageService(ActionMapping mapping) throws RTXException {
    	// E.g. "page12_3FormBean" becomes "page12_3", then "page12". A leading underscore (index
    	// 0) is kept.
    	String pageId = StringUtils.removeEnd(mapping.getName(), "FormBean");
    	if (pageId.indexOf("_") > 0) {
    		pageId = StringUtils.substringBefore(pageId, "_");
    	}
    	return this.getRTXManager().getPageService(pageId);
    }
    
    /**
     * Retrieves the HTTP request helper.
     * @return The HTTP request helper.
     */
    private HttpRequestHelper getHttpRequestHelper() {
        return (HttpRequestHelper) this.getServlet().getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
    }

    /**
     * Retrieves the map containing the current form bean fields.
     * @return the map containing the current form bean fields
     */
    public Map getFormContext() {
        // Returns the live map, so changes made through it affect this bean.
        return this.formContext;
    }
    
    /**
     * Sets a property.
     * @param key key
     * @param value value
     */
    public void addToFormContext(Object key, Object value) {
    	this.formContext.put(key, value);
    }
    
    /**
     * Form Validation Exception
     */
    private static final class FormValidationException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final WRPageFormBean formBean;
		FormValidationException(WRPageFormBean formBean, Throwable cause) {
			// The message is empty; the cause carries the details and formBean identifies the
			// failing form.
			super("", cause);
			this.formBean = formBean;
		}
    }
}
