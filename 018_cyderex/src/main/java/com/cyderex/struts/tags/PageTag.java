/*
 * A JSP tag that, when it starts, fills page scope with everything a page needs from the request,
 * the session and the rendering engine. It sets no-cache headers first, then publishes the page
 * id, the base URI, the entries of the request's page and session context maps, locale settings
 * and format patterns, a URL encoder, and the local context's conditions and variables. Because
 * each key is written with setAttribute, a later step overwrites an earlier one that used the same
 * key. Last, it refills the form context of the session-stored form bean for this page.
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.struts.FastURLEncoder;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.WRPageFormBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;

public class PageTag extends TagSupport {
	private static final long serialVersionUID = 1L;

	/**
	 * Page id set from the tag attribute; it is used both as a service name in the manager and as
	 * the prefix of the form bean's session key.
	 */
	private String page;
	
	public PageTag() {
		super();
	}

	public void setPage(String page) {
		this.page = page; 
	}		

	public int doStartTag() throws JspException {
		// Written before anything else so the page id is in page scope even if a later step
		// throws.
		addToPageContext("com.cyderex.struts.PAGE_ID", page);
	    ServletContext servletContext = pageContext.getServletContext();
		ServletRequest request = pageContext.getRequest();
	    
		// This runs before the local context is copied in, so the "mc" it reads is taken from
		// page scope or, failing that, from the request's page context.
		setCacheHeaders();
		
		// Load the absolute context URL 
		HttpRequestHelper requestHelper = (HttpRequestHelper)servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		try {
			String baseURI = requestHelper.getAbsoluteURLContext(servletContext, request); 
			// A context such as "/app" becomes "/app/", so pages can append relative paths to it
			// directly.
			if (!baseURI.endsWith("/")) {
				baseURI = baseURI + '/';
			}
			// An empty or missing tag id falls back to "wrBaseURI" as the attribute name.
			String id = StringUtils.defaultIfEmpty(getId(), "wrBaseURI");
			this.addToPageContext(id, baseURI);
		} catch (Exception e) {
			throw new JspException("Unable to compute 'baseURI'", e);
		}				
		
	    Map localContext = (Map) request.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
		if (localContext != null) {
			
			// The map itself is published as well as its entries, so pages can reach keys that
			// later steps shadow.
			addToPageContext("com.cyderex.struts.PAGE_CONTEXT", localContext);
			Iterator i = localContext.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				addToPageContext(key, value);
			}
			
			// Expose model context
			addToPageContext("mc", localContext.get("mc"));			
		}
		
		// Copied after the local context, so an entry whose key also appears in the local context
		// replaces that value in page scope.
		Map sessionContext = (Map) request.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
		if (sessionContext != null) {
			addToPageContext("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
			// The copy holds the map's lock, so other code that locks the same map cannot change
			// it during the iteration.
			synchronized (sessionContext) {
				Iterator i = sessionContext.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();
					Object key = entry.getKey();
					Object value = entry.getValue();
					addToPageContext(key, value);
				}
			}
		}
		

		// Store patterns and internationalization info
		Object locale = request.getAttribute("com.cyderex.struts.LOCALE");
		if (locale != null) {
			// JSTL
			this.addToPageContext("javax.servlet.jsp.jstl.fmt.locale.page", locale);
			this.addToPageContext("javax.servlet.jsp.jstl.fmt.locale", locale);
			
			RTXLocalizationService i18NService = this.getI18NService();
			
			Map localePatterns = i18NService.getLocalePatterns((Locale) locale);
			Iterator i = localePatterns.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				String typeId = entry.getKey().toString();
				// Each pattern is published as key plus "Pattern", so type "date" gives
				// "datePattern". A sub type is also published under its type name, or under its
				// own id if that name is empty.
				this.addToPageContext(typeId + "Pattern", entry.getValue());
				if (i18NService.getSubTypeIds().contains(typeId)) {
					String typeName = StringUtils.defaultIfEmpty(i18NService.getTypeName(typeId), typeId);
					this.addToPageContext(typeName + "Pattern", entry.getValue());
				}
			}			
		}		
	    
		// Store the fast URL encoder
	    URLCodec urlCodec = (URLCodec)servletContext.getAttribute("com.cyderex.struts.URL_CODEC");
	    // A new encoder wrapping the codec held in the servlet context is made on every tag start.
	    this.addToPageContext("com.cyderex.struts.FAST_URL_ENCODER", new FastURLEncoder(urlCodec));
	    
		// Load local context
		if (localContext != null) {
	    	
			Map conditions = (Map)localContext.get("com.cyderex.rtx.CONDITIONS");
	    	if (conditions != null) {
				StringBuffer conditionsBuffer = new StringBuffer();
				Iterator iter = conditions.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					
					Object value = entry.getValue();
					// A KeyValue is unwrapped so that page scope and the summary string get the
					// bare value.
					if (value instanceof KeyValue) {
						value = ((KeyValue)value).getValue();
					}			
					this.addToPageContext(entry.getKey(), value);
					
					// Builds a summary such as "a=1|b=2", with "|" only between entries.
					conditionsBuffer.append(entry.getKey() + "=" + value);
					if (iter.hasNext()) {
						conditionsBuffer.append('|');
					}
				}
				
				this.addToPageContext("conditions", conditionsBuffer.toString());
			}		
	    	
	    	RTXPageService pageService = getPageService();
			// With no page service, an empty set is used and this step is skipped.
			Set alternativeIds = pageService != null ? pageService.getAlternativeIds() : SetUtils.EMPTY_SET;
			if (! alternativeIds.isEmpty()) {
				if (conditions == null) {
					conditions = new HashMap();
				}
				Iterator iter = alternativeIds.iterator();
				while (iter.hasNext()) {
					// Each alternative id names a page attribute; that attribute's value is added
					// as a condition set to TRUE, so it reaches the form context below.
					conditions.put(pageContext.getAttribute((String)iter.next()), Boolean.TRUE);
				}
			}
			
			Map variables = (Map)localContext.get("com.cyderex.rtx.VARIABLES");
			if (variables != null) {
				Iterator iter = variables.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					addToPageContext(entry.getKey(), entry.getValue());
				}
			}
			
			HttpSession session = pageContext.getSession();
			if (session != null) {
				ModuleContext moduleContext = (ModuleContext) localContext.get("mc");
				// The suffix makes the session key distinct per module context. For page "order"
				// and context value "x", the key is "order_xFormBean"; with no module context it
				// is "orderFormBean".
				String contextSuffix = moduleContext != null ? "_" + moduleContext.getContextValue("_") : "";
				
				// Get the value of the form bean
				String formBeanKey = page + contextSuffix + "FormBean";
				WRPageFormBean formBean = (WRPageFormBean) pageContext.getAttribute(formBeanKey, PageContext.SESSION_SCOPE);
				if (formBean != null) {
					
					// Set form context properties
					formBean.getFormContext().clear();
					if (conditions != null) {
						Iterator iterator = conditions.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry entry = (Map.Entry)iterator.next();
							formBean.addToFormContext(entry.getKey(), entry.getValue());
						}
					}
					
					try {
						
						// Load form context
						Iterator iterator = pageService != null ? pageService.getFormBasedUnits().iterator() : SetUtils.EMPTY_SET.iterator();
						while (iterator.hasNext()) {
							RTXFormUnitService unitService = (RTXFormUnitService) iterator.next();
							ValidationSupport vs = unitService.getValidationSupport();
							if (vs != null) {
								Iterator i = vs.getInputParameterNames().iterator();
								while (i.hasNext()) {
									Object key = i.next();
									// Only input names declared by a unit's validation support,
									// and present in the local context, are copied.
									if (localContext.containsKey(key)) {
										formBean.addToFormContext(key, localContext.get(key));
									}
								}
							}
						}
					} catch (RTXException e) {
						throw new JspException("Unable to compute the form context", e);
					}
					
					// Also expose the form bean under the page-only key
					if (moduleContext != null) {
						// The suffixed bean is also put in page scope under the plain page key, so
						// pages can find it without knowing the suffix.
						this.pageContext.setAttribute(page + "FormBean", formBean);
					}
				}
			}
		}
		
		
		HttpSession session = pageContext.getSession();
		if (session != null) {
			Object sessionCtx = session.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			if (sessionCtx != null) {
				// Writing the attribute back under its own name makes the container treat it as
				// replaced, which session attribute listeners are told about.
				session.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionCtx);
			}
		}
		
		// The tag body is evaluated and written out as normal.
		return EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public void release() {
		// Cleared so that a pooled instance keeps no page id from an earlier use.
		page = null;

		super.release();
	}

	private RTXLocalizationService getI18NService() throws JspException {
		try {
			RTXManager rtx = (RTXManager)pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");
			return rtx.getLocalizationService();
		}
		catch (RTXException ex) {
			throw new JspException(ex);
		}
	}
	
	
	private RTXPageService getPageService() throws JspException {
		try {
			RTXManager rtx = (RTXManager)pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");
			// An unknown page gives null instead of an exception, and callers treat null as "no
			// page service".
			if (!rtx.serviceExists(page)) { return null; }
			return rtx.getPageService(page);
		}
		catch (RTXException ex) {
			throw new JspException(ex);
		}
	}

	/**
	 * Sends no-store headers when either the page service or the module context is marked
	 * protected. Any failure here is swallowed, so the tag still renders without the headers.
	 */
	private void setCacheHeaders() {
		try {
			RTXPageService pageService = getPageService();
			ModuleContext moduleContext = (ModuleContext) pageContext.getAttribute("mc");
			if (moduleContext == null) {
				Map requestContext = (Map) pageContext.getRequest().getAttribute("com.cyderex.struts.PAGE_CONTEXT");
				if (requestContext != null) {
					moduleContext = (ModuleContext) requestContext.get("mc");
				}
			}
			if ((pageService != null && pageService.isProtected()) ||
				(moduleContext != null && moduleContext.isProtected())) {
				// remove cache from browser
				HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
				response.setHeader("Cache-Control","no-store,no-cache, must-revalidate");
				// A date header of -1 is a time in the past, so the response counts as already
				// expired.
				response.setDateHeader("Expires", -1);
				response.setHeader("Pragma", "No-cache");
			}
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * A null key or null value is skipped, so this never removes or blanks an existing attribute.
	 */
	private void addToPageContext(Object key, Object value) {
		if (key != null && value != null) {
			pageContext.setAttribute(key.toString(), value);
		}
	}
}
