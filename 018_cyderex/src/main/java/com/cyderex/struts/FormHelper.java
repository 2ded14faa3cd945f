package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.log.LogFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * This class enables the handling of forms whose fields can be populated from
 * the model, by API manipulation of the Struts ActionForm.
 */
public class FormHelper {

	/**
	 * Shared by every instance; each message is prefixed by logDebug/logError with the log
	 * qualifier and the action path.
	 */
	protected static final Log LOG = LogFactory.getLog(FormHelper.class);

	/**
	 * The current action mapping.
	 */
	protected ActionMapping mapping;

	/**
	 * The current form bean.
	 */
	protected ActionForm form;

	/**
	 * The current map of form properties, described from the form bean, with
	 * the aim of providing the full set of values to be used to compute
	 * additional parameters for target units.
	 */
	protected Map formProperties;

	/**
	 * The current servlet request.
	 */
	protected HttpServletRequest request;

	/**
	 * The servlet context.
	 */
	protected ServletContext servletContext;

	/**
	 * Instantiates a new form helper for the provided action mapping.
	 *
	 * @param mapping the current action mapping
	 * @param form the current form bean
	 * @param request the current servlet request
	 * @param servletContext the servlet context
	 *
	 * @throws InvocationTargetException if some bean method call fails
	 * @throws NoSuchMethodException if a getter is missing on the form bean
	 * @throws IllegalAccessException if a getter is not public on the form bean
	 */
	public FormHelper(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		ServletContext servletContext)
		throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {

		this.mapping = mapping;
		this.form = form;
		// Snapshot of the bean's readable properties taken once here, so later changes to the bean
		// are not seen by propagateFormParameters.
		this.formProperties = PropertyUtils.describe(form);
		this.request = request;
		this.servletContext = servletContext;
		logDebug(
			"Request encoding: " + request.getCharacterEncoding(),
			mapping);
		// Added after describe(), so it overwrites any bean property with the same key. The page
		// name is the mapping name without its "FormBean" suffix, e.g. "page12FormBean" gives
		// "page12"; a name without the suffix is kept as is.
		this.formProperties.put("com.cyderex.rtx.PAGE", StringUtils.removeEnd(mapping.getName(), "FormBean"));
	}

	/**
	 * Computes the input parameters for a link using the values provided by the form bean, and stores them
	 * as request attributes.
	 *
	 * @param linkInfo the link information
	 * @param linkId the current link ID
	 */
	public void propagateFormParameters(RTXLinkInfo linkInfo, String linkId) throws RTXException {
		logDebug(
			"Extracting form parameters to feed the target of the link '" + linkId + "'",
			mapping);
		// Every computed target parameter becomes a request attribute. A null key is stored under
		// "" and an existing attribute with the same name is replaced.
		Map targetParams = linkInfo.computeFormParameters(this.formProperties);
		for (Iterator iterator = targetParams.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry)iterator.next();
			request.setAttribute(ObjectUtils.toString(entry.getKey()),entry.getValue());
		}
		// Kept separate from the loop above so the string building costs nothing when debug is
		// off. Arrays print as "{a,b}" and a null value as "", cut to 300 characters.
		if (LOG.isDebugEnabled()) {
			for (Iterator iterator = targetParams.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String msg = ArrayUtils.toString(entry.getValue(), "");
				logDebug(entry.getKey() + "=" + StringUtils.abbreviate(msg, 300), mapping);
			}
		}
	}

	/**
	 * Performs localization on a form bean, setting input fields using feeds from the model,
	 * for the form based units of the page and of its master page, if any.
	 *
	 * @param locale the locale to be used for localization
	 * @param pageServiceName the name of the invoked page service
	 * @param params the input parameters of the invoked page service
	 *
	 * @throws RTXException if the local feed fails
	 */
	public void localize(Locale locale, String pageServiceName, Map params)
		throws RTXException {

		// The manager is published under this key by RTXInitPlugIn.init, so this only works once
		// that plug-in has started.
		RTXManager mgr = (RTXManager)servletContext.getAttribute("com.cyderex.struts.RTX");
		RTXPageService ps = mgr.getPageService(pageServiceName);
		// The page's own units are localized before the master page's, all on the same form bean.
		for (Iterator iter = ps.getFormBasedUnits().iterator(); iter.hasNext();) {
			RTXFormUnitService service = (RTXFormUnitService)iter.next();
			service.localizeFields(form, locale, params);
		}
		// params must carry the module context under "mc". A page with no master page gets a null
		// here and the second pass is skipped.
		ModuleContext moduleContext = (ModuleContext)params.get("mc");
		RTXPageService mps = ps.getMasterPageService(moduleContext);
		if (mps != null) {
			for (Iterator iter = mps.getFormBasedUnits().iterator(); iter.hasNext();) {
				RTXFormUnitService service = (RTXFormUnitService)iter.next();
				service.localizeFields(form, locale, params);
			}
		}
	}

	/**
	 * Logs debug information, prefixed with the log qualifier and the action path.
	 *
	 * @param msg the message to print
	 * @param mapping the current action mapping
	 */
	protected void logDebug(String msg, ActionMapping mapping) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(LogHelper.getQualifier() + '[' + mapping.getPath() + ']' + msg);
		}
	}

	/**
	 * Logs error information, prefixed with the log qualifier and the action path.
	 *
	 * @param msg the message to print
	 * @param e the error
	 * @param mapping the current action mapping
	 */
	protected void logError(String msg, Throwable e, ActionMapping mapping) {
		if (LOG.isErrorEnabled()) {
			LOG.error(LogHelper.getQualifier() + '[' + mapping.getPath() + ']' + msg, e);
		}
	}

	public Map getFormProperties() {
		return this.formProperties;
	}

}
