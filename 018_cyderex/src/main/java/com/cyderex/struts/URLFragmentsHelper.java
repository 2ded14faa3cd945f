package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provides support functions to deal with URL Fragments
 */
public class URLFragmentsHelper {

	/**
	 * Default path separator
	 */
	private static final String PATH_SEP = "/";

	/**
	 * Static helper only; never instantiated.
	 */
	private URLFragmentsHelper() {
	}

	/**
	 * Builds the path as base fragments, then the target's parameter fragments. A missing value
	 * becomes "-" so that each value keeps its position, which processRequest relies on to map
	 * fragments back by index. Trailing "-" fragments are dropped.
	 */
	public static String computePath(String targetId, ServletContext servletContext, Map sessionContext,
			Map targetParams) throws RTXException, EncoderException {

		RTXManager rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
		ModelService ms = rtx.getModelService();
		StringBuffer buf = new StringBuffer();

		// retrieve utility objects
		HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext
				.getAttribute(WRGlobals.HTTP_REQUEST_HELPER_KEY);
		FastURLEncoder urlEncoder = new FastURLEncoder((URLCodec) servletContext
				.getAttribute(WRGlobals.URL_CODEC_KEY));

		// append path for base URL fragments
		String[] baseURLFragments = ms.getApplicationURLFragments();
		if (!ArrayUtils.isEmpty(baseURLFragments)) {
			for (int i = 0; i < baseURLFragments.length; i++) {
				if (i > 0) {
					buf.append(PATH_SEP);
				}
				// This placeholder stands for the target itself; an empty URL name falls back to
				// targetId.
				if ("targetURLName".equals(baseURLFragments[i])) {
					buf.append(StringUtils.defaultIfEmpty(ms.getURLName(targetId), targetId));
				} else {
					String[] values = BeanHelper.asStringArray(sessionContext.get(baseURLFragments[i]));
					buf.append(encodeValue(values, requestHelper, urlEncoder));
				}
			}
		} else {
			// With no base fragments the path starts with the target name, e.g. "home/a/b".
			buf.append(StringUtils.defaultIfEmpty(ms.getURLName(targetId), targetId));
		}

		// if no params nor URL fragments are defined return the string buffer
		String paramServiceId = targetId + ".params";
		// Without a parameter service the path holds only the base fragments, or the target name.
		if (!rtx.serviceExists(paramServiceId)) {
			return removeEndingBlankFragments(buf.toString());
		}
		RTXParameterService paramService = (RTXParameterService) rtx.getService(paramServiceId);
		String[] targetURLFragments = paramService.getURLFragments();
		if (ArrayUtils.isEmpty(targetURLFragments)) {
			return removeEndingBlankFragments(buf.toString());
		}

		// append all 'targetURLFragments' encoding values and filling missing
		// values with '-'
		for (int i = 0; i < targetURLFragments.length; i++) {
			// The value is removed from the caller's map, so targetParams no longer holds it after
			// this call.
			String[] values = BeanHelper.asStringArray(targetParams.remove(targetURLFragments[i]));
			buf.append(PATH_SEP).append(encodeValue(values, requestHelper, urlEncoder));
		}
		return removeEndingBlankFragments(buf.toString());
	}

	/**
	 * Remove blank fragments at the end of the provided URL.
	 * 
	 * @param path
	 *            the URL from which we remove blank fragments
	 * @return the given URL without trailing blank fragments
	 */
	private static String removeEndingBlankFragments(String path) {
		// Only trailing "-" fragments are stripped, e.g. "home/a/-/-" becomes "home/a". A "-" in
		// the middle stays because later values depend on its position.
		String toRemove = PATH_SEP + "-";
		while (path.endsWith(toRemove)) {
			path = StringUtils.removeEnd(path, toRemove);
		}
		return path;
	}

	/**
	 * Removes the context path and leading slash, e.g. "/ctx/home/x" with context "/ctx" gives
	 * "home/x".
	 */
	public static String processRequest(HttpServletRequest request, ServletContext servletContext)
			throws RTXException, DecoderException {

		String requestURI = request.getRequestURI();
		requestURI = StringUtils.removeStart(requestURI, request.getContextPath());
		requestURI = StringUtils.removeStart(requestURI, PATH_SEP);
		return processRequest(requestURI, request, servletContext);
	}

	/**
	 * Returns "/name" plus the URL extension, or null when the target cannot be resolved.
	 */
	public static String processRequest(String requestURI, HttpServletRequest request,
			ServletContext servletContext) throws RTXException, DecoderException {

		// common URL fragments processing
		String[] requestFragments = StringUtils.split(requestURI, PATH_SEP);
		if (ArrayUtils.isEmpty(requestFragments)) {
			return null;
		}
		int requestURLFragmentsSize = requestFragments.length;

		// retrieve utility objects
		RTXManager rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
		if (rtx == null) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				servletContext = session.getServletContext();
				rtx = (RTXManager) servletContext.getAttribute(WRGlobals.RTX_KEY);
			}
		}
		ModelService ms = rtx.getModelService();
		HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext
				.getAttribute(WRGlobals.HTTP_REQUEST_HELPER_KEY);
		URLCodec urlCodec = (URLCodec) servletContext.getAttribute(WRGlobals.URL_CODEC_KEY);
		String urlExtension = StringUtils.defaultIfEmpty(
				(String) servletContext.getAttribute(WRGlobals.URL_EXT_KEY), ".do");

		// process target URL fragment
		int baseURLFragmentsSize = 0;
		String moduleId = null;
		String targetPath = null;
		String[] baseURLFragments = rtx.getModelService().getApplicationURLFragments();
		if (!ArrayUtils.isEmpty(baseURLFragments)) {

			// get the base URL fragments size
			baseURLFragmentsSize = baseURLFragments.length;

			// if the target was not specified in the request exit with error
			int targetURLNameIndex = ArrayUtils.indexOf(baseURLFragments, "targetURLName");
			// The request must contain at least targetURLNameIndex + 1 fragments.
			if (requestFragments.length <= targetURLNameIndex) {
				return null;
			}

			// if the target has an unknown extension exit with error
			targetPath = requestFragments[targetURLNameIndex];
			// A dot after the first character with a different extension is rejected, e.g.
			// "page.jsp" when the extension is ".do".
			if (targetPath.indexOf(".") > 0 && !targetPath.endsWith(urlExtension)) {
				return null;
			}

			// if the target cannot be found by URL name or by module name exit
			// with error
			String targetURLName = StringUtils.removeEnd(targetPath, urlExtension);
			moduleId = ms.getModuleId(targetURLName);
			if (moduleId == null && !rtx.serviceExists(targetURLName)) {
				return null;
			}
			// The URL name may itself be a service id, in which case it is used as the module id.
			if (moduleId == null && rtx.serviceExists(targetURLName)) {
				moduleId = targetURLName;
			}

			// load all fragments using configured base fragment names
			Map sessionContext = requestHelper.locateSessionContext(request);
			// Session values for base fragments the request omits are kept. The target fragment
			// and "-" values are never stored.
			final int size = Math.min(requestURLFragmentsSize, baseURLFragmentsSize);
			for (int i = 0; i < size; i++) {
				Object value = decodeValue(requestFragments[i], requestHelper, urlCodec);
				if (value != null && i != targetURLNameIndex) {
					sessionContext.put(baseURLFragments[i], value);
				}
			}
		} else {
			// The target name is the first fragment; parameter fragments follow it.
			baseURLFragmentsSize = 1;
			targetPath = requestFragments[0];
			String targetURLName = StringUtils.removeEnd(targetPath, urlExtension);

			// if neither the target URL name nor the target ID exist exit with
			// error
			moduleId = ms.getModuleId(targetURLName);
			if (moduleId == null && !rtx.serviceExists(targetURLName)) {
				return null;
			}
			if (moduleId == null && rtx.serviceExists(targetURLName)) {
				moduleId = targetURLName;
			}
		}

		// process parameter URL fragments
		RTXParameterService paramService = (RTXParameterService) rtx.getService(moduleId
				+ ".params");
		String[] targetURLFragments = paramService.getURLFragments();

		// if target URL fragments are defined load them into the request
		// attribute scope using configured names
		if (!ArrayUtils.isEmpty(targetURLFragments)) {
			// Parameter fragments follow the base ones. For example, with 2 base fragments, 3
			// parameter names and 4 request fragments, indexes 2 and 3 map to names 0 and 1.
			final int size = Math.min(requestURLFragmentsSize, baseURLFragmentsSize
					+ targetURLFragments.length);
			for (int i = baseURLFragmentsSize; i < size; i++) {
				Object value = decodeValue(requestFragments[i], requestHelper, urlCodec);
				if (value != null) {
					request.setAttribute(targetURLFragments[i - baseURLFragmentsSize], value);
				}
			}
		}

		// add leading slash if not yet present
		if (!targetPath.startsWith(PATH_SEP)) {
			targetPath = new StringBuffer(PATH_SEP).append(targetPath).toString();
		}

		// if extension is not yet present, add it to the target path
		if (!targetPath.endsWith(urlExtension)) {
			targetPath = new StringBuffer(targetPath).append(urlExtension).toString();
		}

		// return the target path
		return targetPath;

	}

	/**
	 * Null or blank values become "-", which decodeValue reads back as null.
	 */
	private static String encodeValue(Object value, HttpRequestHelper requestHelper,
			FastURLEncoder urlEncoder) throws EncoderException {
		if (value == null) {
			return "-";
		}
		String str = requestHelper.encodeValue(value, urlEncoder);
		if (StringUtils.isBlank(str)) {
			return "-";
		}
		// Encoded slashes and backslashes are escaped twice. After one decode they still read
		// "%2F" and "%5C", so they never split the path.
		str = StringUtils.replace(str, "%2F", "%252F");
		str = StringUtils.replace(str, "%5C", "%255C");
		// URLCodec encodes a space as "+". "%20" is used in the path, and decodeValue turns it
		// back into a space.
		return StringUtils.replace(str, "+", "%20");
	}

	/**
	 * Returns null for blank or "-", a String for a single value, and a String[] for several
	 * values.
	 */
	private static Object decodeValue(String value, HttpRequestHelper requestHelper,
			URLCodec urlCodec) throws DecoderException {
		if (StringUtils.isBlank(value) || "-".equals(value)) {
			return null;
		}
		value = urlCodec.decode(StringUtils.replace(value, "%20", " "));
		String[] values = requestHelper.unescapeValue(value);
		if (!ArrayUtils.isEmpty(values)) {
			for (int i = 0; i < values.length; i++) {
				// Undoes the double escaping applied in encodeValue.
				values[i] = StringUtils.replace(values[i], "%2F", "/");
				values[i] = StringUtils.replace(values[i], "%5C", "\\");
			}
			if (values.length == 1) {
				return values[0];
			}
			return values;
		}
		return null;
	}
}
