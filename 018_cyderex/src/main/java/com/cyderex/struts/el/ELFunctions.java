/*
 * Static helpers for JSP expressions, most of which read their collaborators from page-scope
 * attributes of the given PageContext. encodeURL encodes only the last path segment with a
 * FastURLEncoder stored in the page. isTargetAccessible and evaluateCondition ask an
 * RTXPageService, passing it the page and session context maps. Both keep their answers in page
 * attributes, so repeated calls on one page reuse them. Service failures are swallowed and
 * reported as false.
 */
package com.cyderex.struts.el;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.struts.FastURLEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ELFunctions {

	/**
	 * Without an encoder in the page, or for a null url, the input is returned as
	 * ObjectUtils.toString gives it ("" for null). Otherwise only the text after the last '/' is
	 * encoded, and any '+' in the encoded result becomes "%20". For example, "docs/My File.pdf"
	 * splits at index 4 into "docs" and "My File.pdf"; an encoder output of "My+File.pdf" yields
	 * "docs/My%20File.pdf".
	 */
	public static String encodeURL(Object url, PageContext pc) {
		FastURLEncoder fastURLEncoder = (FastURLEncoder) pc
				.getAttribute("com.cyderex.struts.FAST_URL_ENCODER");
		if (fastURLEncoder == null || url == null) {
			return ObjectUtils.toString(url);
		}
		String u = url.toString();
		try {
			int sepIndex = u.lastIndexOf('/');
			if (sepIndex == -1) {
				return StringUtils.replace(fastURLEncoder.encode(u), "+", "%20");
			} else {
				return u.substring(0, sepIndex)
						+ '/'
						+ StringUtils.replace(
								fastURLEncoder.encode(u.substring(sepIndex + 1)), "+", "%20");
			}
		} catch (EncoderException e) {}
		// When the encoder throws EncoderException, the url comes back unencoded.
		return u;
	}

	/**
	 * A null input stays null; otherwise commons-lang abbreviation applies, so "Hello World" with
	 * width 8 becomes "Hello...". A width below 4 makes that library throw
	 * IllegalArgumentException.
	 */
	public static String abbreviate(Object input, int maxWidth) {
		if (input == null) {
			return null;
		}
		return StringUtils.abbreviate(input.toString(), maxWidth);
	}

	/**
	 * The page attribute named by linkUnitId doubles as a cache: the first call computes an
	 * RTXLinkInfo and stores it there. A null result is not stored, so it is computed again on the
	 * next call.
	 */
	public static boolean isTargetAccessible(String linkUnitId, PageContext pageContext) {
		Object linkInfoObject = pageContext.getAttribute(linkUnitId);
		if (linkInfoObject instanceof RTXLinkInfo) {
			return ((RTXLinkInfo) linkInfoObject).isTargetAccessible();
		}
		try {
			Map pageContext_ = (Map) pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
			Map sessionContext_ = (Map) pageContext
					.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			RTXPageService pageService = (RTXPageService) pageContext
					.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
			RTXLinkInfo linkInfo = pageService.computeLinkInfo(linkUnitId, pageContext_,
					sessionContext_);
			if (linkInfo == null) {
				return false;
			}
			pageContext.setAttribute(linkUnitId, linkInfo);
			return linkInfo.isTargetAccessible();
		} catch (RTXException ex) {}
		// An RTXException from the service is treated as not accessible.
		return false;
	}

	/**
	 * The subject is a comma-separated list of page attribute names, and each name is replaced by
	 * that attribute's value as a string. Results are cached per page under the condition id plus
	 * those values; for example, "c1" with subject "a,b", where a=1 and b=x, gives the key
	 * "c1_{1,x}". A blank subject passes a null array and gives the key "c1_{}".
	 */
	public static boolean evaluateCondition(String conditionId, Object subject,
			PageContext pageContext) {
		// The per-page result map is created on first use and shared by all condition checks on
		// the page.
		Map conditions = (Map) pageContext.getAttribute("__conditions");
		if (conditions == null) {
			conditions = new HashMap();
			pageContext.setAttribute("__conditions", conditions);
		}
		String s = subject != null ? subject.toString() : null;
		String[] v = StringUtils.isBlank(s) ? null : StringUtils.split(s, ",");
		try {
			if (v != null) {
				for (int i = 0; i < v.length; i++) {
					v[i] = BeanHelper.asString(pageContext.getAttribute(v[i]));
				}
			}
			String cacheKey = conditionId + "_" + ArrayUtils.toString(v);
			if (conditions.containsKey(cacheKey)) {
				// The stored value is an autoboxed Boolean, so a cache hit returns exactly the
				// earlier answer.
				return Boolean.TRUE.equals(conditions.get(cacheKey));
			}
			Map pageContext_ = (Map) pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
			Map sessionContext_ = (Map) pageContext
					.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			RTXPageService pageService = (RTXPageService) pageContext
					.getAttribute("com.cyderex.rtx.PAGE_SERVICE");
			boolean e = pageService.evaluateCondition(conditionId, v, pageContext_, sessionContext_);
			conditions.put(cacheKey, e);
			return e;
		} catch (Exception ex) {}
		// Any exception, including a missing page service, gives false and leaves nothing in the
		// cache.
		return false;
	}
}
