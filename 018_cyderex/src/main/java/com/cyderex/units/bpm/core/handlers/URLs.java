/*
 * Builds the absolute link that a process message gives for an activity instance. The activity
 * type's module is resolved to a page, and that page's URL name and the Struts extension are
 * appended to the application's absolute context. The instance oid is passed as task.oid. The
 * request must come from the local context, since only it supplies the host and context path.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.units.bpm.core.BPHelper;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * The URLs the process messages link to.
 */
final class URLs {

	private URLs() {
	}

	/**
	 * The absolute URL of the module where the activity instance is carried out, with the
	 * instance in "task.oid" (the parameter the process units preserve); null when the activity
	 * has no module or when no request of the context tells the address of the application.
	 */
	static String getControlViewURL(Object activityInstance, Map localContext, RTXService service)
			throws RTXException {
		HttpServletRequest request = (HttpServletRequest) localContext.get("HTTP_SERVLET_REQUEST");
		BPHelper helper = new BPHelper(service);
		String moduleId = helper.bpManager.getActivityTypeModel(helper.getActivityType(activityInstance))
				.getActivityModuleId();
		if (request == null || StringUtils.isBlank(moduleId)) {
			return null;
		}
		ServletContext servletContext = request.getSession().getServletContext();
		HttpRequestHelper h = (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		ModelService ms = service.getManager().getModelService();
		// A site view resolves to its home page and an area to its default page; any other id is
		// taken as a page id.
		String page = ms.isSiteView(moduleId) ? ms.getHomePageBySiteView(moduleId) : ms.isArea(moduleId) ? ms
				.getDefaultPageByArea(moduleId) : moduleId;
		// With no extension attribute in the servlet context, links end in ".do".
		String ext = StringUtils.defaultIfEmpty((String) servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY"),
				".do");
		return new StringBuffer(h.getAbsoluteURLContext(servletContext, request)).append('/').append(
				StringUtils.defaultIfEmpty(ms.getURLName(page), page)).append(ext).append("?task.oid=").append(
				BeanHelper.asString(helper.getActivityInstanceOid(activityInstance))).toString();
	}
}
