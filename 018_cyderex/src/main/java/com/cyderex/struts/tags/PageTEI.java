package com.cyderex.struts.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.commons.lang.StringUtils;

/**
 * This <code>TagExtraInfo</code> class extends the tag library
 * descriptor (TLD), to declare the <code>pageBase</code> identifier.
 * <br>When no identifier is declared, we apply a default value.
 *
 */
public class PageTEI extends TagExtraInfo {
	public static final String DEFAULT_BASE_URI_ID = "wrBaseURI";

	public VariableInfo[] getVariableInfo(TagData data) {
		// Gets the Id
		String id = data.getId();
		// A blank id or the literal string "null" falls back to "wrBaseURI". The String variable
		// is visible from the start tag onward.
		if (StringUtils.isBlank(id) || "null".equals(id)) {
			id = DEFAULT_BASE_URI_ID;
		}

		// Adds the "pageBase" variable (of the page context) to the template context
		return new VariableInfo[] {
			new VariableInfo(id, "java.lang.String", true, VariableInfo.AT_BEGIN)
		};
	}
}
